#!/usr/bin/env python3
"""Puts each Android library (AAR) that pom.xml names into the local Maven repository as a jar.

Maven never puts an AAR on a class path. For every dependency of pom.xml that Maven Central serves
as an .aar, this downloads the .pom and the .aar into the local repository and writes the AAR's
classes.jar beside them as <artifact>-<version>.jar, which Maven then resolves as a locally
installed jar. The AAR stays next to it: build/aapt.sh reads its res/ and manifest. Run it once
before Maven builds; artifacts already in place are skipped.
"""
import io
import os
import re
import sys
import urllib.error
import urllib.request
import zipfile
from concurrent.futures import ThreadPoolExecutor

CENTRAL = "https://repo.maven.apache.org/maven2"
TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))


def dependencies():
    pom = open(os.path.join(TOP, "pom.xml"), encoding="utf-8").read()
    props = dict(re.findall(r"<([\w.]+)>([^<]*)</\1>", pom.split("<properties>")[1].split("</properties>")[0]))
    body = pom.split("<dependencyManagement>")[0] + pom.split("</dependencyManagement>")[1]
    for block in re.findall(r"<dependency>(.*?)</dependency>", body, re.S):
        fields = dict(re.findall(r"<(groupId|artifactId|version)>([^<]*)</", block.split("<exclusions>")[0]))
        version = re.sub(r"\$\{([\w.]+)\}", lambda m: props[m.group(1)], fields["version"])
        yield fields["groupId"], fields["artifactId"], version


def fetch(url):
    try:
        with urllib.request.urlopen(url, timeout=120) as reply:
            return reply.read()
    except urllib.error.HTTPError as error:
        if error.code == 404:
            return None
        raise


def install(coordinate):
    group, artifact, version = coordinate
    folder = os.path.join(REPO, *group.split("."), artifact, version)
    base = f"{artifact}-{version}"
    jar, aar = os.path.join(folder, base + ".jar"), os.path.join(folder, base + ".aar")
    if os.path.exists(jar) and (os.path.exists(aar) or os.path.exists(os.path.join(folder, base + ".pom"))):
        return None
    remote = f"{CENTRAL}/{group.replace('.', '/')}/{artifact}/{version}/{base}"
    data = fetch(remote + ".aar")
    if data is None:
        return None  # a plain jar: Maven resolves it itself
    os.makedirs(folder, exist_ok=True)
    pom = fetch(remote + ".pom")
    if pom is not None:
        with open(os.path.join(folder, base + ".pom"), "wb") as out:
            out.write(pom)
    with open(aar, "wb") as out:
        out.write(data)
    with zipfile.ZipFile(io.BytesIO(data)) as archive:
        classes = archive.read("classes.jar") if "classes.jar" in archive.namelist() else None
    if classes is None:  # an AAR with resources only still needs a jar on the class path
        buffer = io.BytesIO()
        zipfile.ZipFile(buffer, "w").close()
        classes = buffer.getvalue()
    with open(jar, "wb") as out:
        out.write(classes)
    return ":".join(coordinate)


def main():
    with ThreadPoolExecutor(8) as pool:
        for done in pool.map(install, list(dependencies())):
            if done:
                print("installed", done)
    return 0


if __name__ == "__main__":
    sys.exit(main())
