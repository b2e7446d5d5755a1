/*
 * Builds the enter and exit slides for forward and back navigation from two shared tween specs
 * with one easing. The screen coming in always travels the full width. The screen it covers or
 * reveals moves only a third of the width, which gives a parallax effect, and the root variants
 * add a faint fade on top.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry

/**
 * Pops run 100 ms longer than pushes, so going back feels slightly slower.
 */
private const val NavPushDurationMs = 550
private const val NavPopDurationMs = 650

/**
 * These control points match Compose's FastOutSlowInEasing, which starts fast and settles gently.
 */
private val NavEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

private fun <T> navPushSpec(): TweenSpec<T> = tween(NavPushDurationMs, easing = NavEasing)

private fun <T> navPopSpec(): TweenSpec<T> = tween(NavPopDurationMs, easing = NavEasing)

/**
 * A 1080 px container gives 360 px, since integer division rounds down.
 */
private fun parallaxOffset(fullWidth: Int): Int = fullWidth / 3

fun AnimatedContentTransitionScope<NavBackStackEntry>.navEnter(): EnterTransition =
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, navPushSpec())

/**
 * KeepUntilTransitionsFinished keeps the covered screen composed until the incoming slide ends, so
 * it stays visible underneath.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.navExit(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        navPushSpec(),
        ::parallaxOffset
    ) + ExitTransition.KeepUntilTransitionsFinished

/**
 * This mirrors navExit: the revealed screen returns from a third of the width to the left.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopEnter(): EnterTransition =
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, navPopSpec(), ::parallaxOffset)

/**
 * With no offset given, the popped screen slides out across the full width.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopExit(): ExitTransition =
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, navPopSpec())

/** Root exit on forward push: slide left + slight fade */
fun AnimatedContentTransitionScope<NavBackStackEntry>.rootPushExit(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        navPushSpec(),
        ::parallaxOffset
    ) + fadeOut(navPushSpec(), targetAlpha = 0.93f) + ExitTransition.KeepUntilTransitionsFinished

/** Root enter on back: slide right + slight fade-in */
fun AnimatedContentTransitionScope<NavBackStackEntry>.rootPopEnter(): EnterTransition =
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Right,
        navPopSpec(),
        ::parallaxOffset
    ) + fadeIn(navPopSpec(), initialAlpha = 0.93f)
