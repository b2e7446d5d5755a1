package com.telrelia.app.ui.order
