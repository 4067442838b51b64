#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path and links
the app's resources with the AARs' ones through Debian's aapt.

- target/aars/*.aar (copied by maven-dependency-plugin) are unpacked into target/aar/<name>/;
  their classes.jar and libs/*.jar go into target/classes (androidx.test ones into target/test-classes).
- Each AAR's res/ is copied to target/aar-res/<name>/ and rewritten where this old aapt can't read it.
- src/main/assets and the AARs' assets/ are merged into target/merged-assets.
- aapt makes R.java (target/generated-sources/r) for the app's package and every AAR's package, and
  target/resources.ap_ for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")
# Project packages that use R without importing it, and the lock-pattern stand-in.
PROJECT_PACKAGES = ["com.evberel.inapp", "com.evberel.ui", "com.evberel.ui.adapters",
                    "com.evberel.signature", "haibison.android.lockpattern"]
NEWER_THAN_AAPT = re.compile(r"-v(2[6-9]|[3-9]\d)\b")


def extract_jar(jar_bytes, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and not n.endswith(".kotlin_module"):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(n))


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(T, "aar", name)
    stamp = os.path.join(dest, ".stamp")
    classes = os.path.join(T, "test-classes" if name.startswith("androidx.test") else "classes")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar) \
            and os.path.exists(os.path.join(classes, ".aars-" + name)):
        return name, dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
        os.makedirs(classes, exist_ok=True)
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                extract_jar(z.read(n), classes)
    open(os.path.join(classes, ".aars-" + name), "w").close()
    open(stamp, "w").close()
    return name, dest


def rewrite_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]+")\s*/>', r"\1/>", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text, macros


def rewrite_res(src, dest):
    shutil.rmtree(dest, ignore_errors=True)
    macros = {}
    for d in sorted(os.listdir(src)):
        if d.startswith("navigation") or NEWER_THAN_AAPT.search(d):
            continue
        shutil.copytree(os.path.join(src, d), os.path.join(dest, d))
    for path in glob.glob(os.path.join(dest, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text, m = rewrite_values(f.read())
        macros.update(m)
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)
    return macros


def apply_macros_and_ids(dest, macros):
    for path in glob.glob(os.path.join(dest, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        for k, v in macros.items():
            new = new.replace("@macro/" + k, v)
        if not os.path.basename(os.path.dirname(path)).startswith("values"):
            new = new.replace('"@id/', '"@+id/')
            new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def manifest_package(path):
    with open(path, encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def newest(paths):
    t = 0
    for p in paths:
        for dirpath, _, files in os.walk(p):
            for n in files:
                t = max(t, os.path.getmtime(os.path.join(dirpath, n)))
    return t


def main():
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    res_dirs, packages, macros = [], [], {}
    for aar in aars:
        name, dest = unpack(aar)
        pkg = manifest_package(os.path.join(dest, "AndroidManifest.xml"))
        if name.startswith("androidx.test"):
            continue
        if pkg:
            packages.append(pkg)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            out = os.path.join(T, "aar-res", name)
            if not os.path.exists(out + ".stamp"):
                macros.update(rewrite_res(res, out))
                res_dirs.append((out, True))
            else:
                res_dirs.append((out, False))
    if macros:
        for out, fresh in res_dirs:
            if fresh:
                apply_macros_and_ids(out, macros)
    for out, fresh in res_dirs:
        open(out + ".stamp", "w").close()
    merged = os.path.join(T, "merged-assets")
    shutil.rmtree(merged, ignore_errors=True)
    os.makedirs(merged)
    for src in [ASSETS] + sorted(glob.glob(os.path.join(T, "aar", "*", "assets"))):
        if os.path.isdir(src) and "androidx.test" not in src:
            shutil.copytree(src, merged, dirs_exist_ok=True)
    gen = os.path.join(T, "generated-sources", "r")
    apk = os.path.join(T, "resources.ap_")
    inputs = [APP_RES, MANIFEST, ASSETS] + [d for d, _ in res_dirs]
    if os.path.exists(apk) and os.path.getmtime(apk) >= newest([p for p in inputs if os.path.exists(p)]) \
            and os.path.getmtime(apk) >= os.path.getmtime(MANIFEST):
        return 0
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen, "-F", apk]
    if os.path.isdir(APP_RES):
        cmd += ["-S", APP_RES]
    for d, _ in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", merged]
    app_pkg = manifest_package(MANIFEST)
    extra = sorted(set(packages + PROJECT_PACKAGES) - {app_pkg})
    cmd += ["--extra-packages", ":".join(extra)]
    r = subprocess.run(cmd)
    if r.returncode != 0:
        if os.path.exists(apk):
            os.remove(apk)
        return r.returncode
    return 0


if __name__ == "__main__":
    sys.exit(main())
