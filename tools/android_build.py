#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (see README).

  android_build.py libs TARGET   unpack android-libs' AARs: classes into TARGET/classes,
                                 res/ (rewritten for Debian's aapt v1) into TARGET/aar-res
  android_build.py app TARGET    copy the sources to compile into TARGET/src-main (less the files
                                 listed in not-compiled.txt), run aapt over the app's and the
                                 libraries' res, and write Robolectric's test_config.properties
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LIBS_TARGET = os.path.join(ROOT, "android-libs", "target")


def apply_macros(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.match(r'\s*<attr name="([^"]+)"\s*/>\s*$', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe, text, flags=re.S)


def newer_than_29(folder):
    m = re.search(r"-v(\d+)", folder)
    return m and int(m.group(1)) >= 31


def libs(target):
    classes = os.path.join(target, "classes")
    res_root = os.path.join(target, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    packages = []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar_path = os.path.join(target, "tmp.jar")
                    with open(jar_path, "wb") as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(jar_path) as jar:
                        for member in jar.namelist():
                            if member.endswith("/") or member == "META-INF/MANIFEST.MF" or \
                                    re.match(r"META-INF/.*\.(SF|RSA|DSA)$", member):
                                continue
                            jar.extract(member, classes)
                    os.remove(jar_path)
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res:
                continue
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            out = os.path.join(res_root, name)
            macros = {}
            for entry in res:
                if entry.endswith(".xml") and entry.split("/")[1].startswith("values"):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(entry).decode("utf-8")))
            for entry in res:
                folder = entry.split("/")[1]
                if newer_than_29(folder):
                    continue
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = apply_macros(data.decode("utf-8"), macros)
                    if folder.startswith("values"):
                        text = rewrite_values(text)
                    elif folder.startswith("layout"):
                        text = text.replace('"@id/', '"@+id/')
                    data = text.encode("utf-8")
                path = os.path.join(out, entry[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            packages.append(package)
    with open(os.path.join(res_root, "packages.txt"), "w") as f:
        f.write("\n".join(sorted(set(packages))) + "\n")


def app(target):
    app_dir = os.path.dirname(target)
    src = os.path.join(target, "src-main")
    shutil.rmtree(src, ignore_errors=True)
    skip = set()
    listed = os.path.join(ROOT, "not-compiled.txt")
    if os.path.exists(listed):
        skip = {l.strip() for l in open(listed) if l.strip() and not l.startswith("#")}
    for base in (os.path.join(ROOT, "src", "main", "java"), os.path.join(ROOT, "stubs", "android")):
        for dirpath, _, files in os.walk(base):
            for name in files:
                path = os.path.join(dirpath, name)
                if os.path.relpath(path, ROOT) in skip:
                    continue
                dest = os.path.join(src, os.path.relpath(path, base))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copy(path, dest)
    res_root = os.path.join(LIBS_TARGET, "aar-res")
    packages = [p for p in open(os.path.join(res_root, "packages.txt")).read().split() if p]
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-J", src,
           "-M", manifest, "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in sorted(os.listdir(res_root)):
        if os.path.isdir(os.path.join(res_root, d)):
            cmd += ["-S", os.path.join(res_root, d)]
    cmd += ["-I", FRAMEWORK, "-F", apk, "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    for r in glob.glob(os.path.join(src, "**", "R.java"), recursive=True):
        text = open(r).read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static int ColorStateListItem_lStar=\d+;)",
                          r"\1 public static int ColorStateListItem_android_lStar=ColorStateListItem_lStar;", text)
            open(r, "w").write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, "com.solrito.commentsoldkit"))


if __name__ == "__main__":
    {"libs": libs, "app": app}[sys.argv[1]](os.path.abspath(sys.argv[2]))
