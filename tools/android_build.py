#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (see README).

  android_build.py libs TARGET   unpack android-libs' AARs: classes into TARGET/classes,
                                 res/ (rewritten for Debian's aapt v1) into TARGET/aar-res
  android_build.py app TARGET    copy the app's sources and the client stand-ins (stubs/android)
                                 into TARGET/src-main, run aapt over the app's and the libraries'
                                 res, write the view bindings and Robolectric's test_config.properties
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


def binding_name(layout):
    return "".join(p.capitalize() for p in layout.split("_")) + "Binding"


def view_class(tag):
    if "." in tag:
        return tag
    return ("android.view." if tag in ("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView")
            else "android.webkit." if tag == "WebView" else "android.widget.") + tag


def view_bindings(res, src):
    """Writes a view binding class per layout, as Android's toolchain does: a field per view with
    an id (an <include> with an id gets the included layout's binding), inflate(), bind(), getRoot()."""
    import xml.etree.ElementTree as ET
    android_id = "{http://schemas.android.com/apk/res/android}id"
    out_dir = os.path.join(src, "com", "solrito", "commentsoldkit", "databinding")
    for path in glob.glob(os.path.join(res, "layout", "*.xml")):
        layout = os.path.basename(path)[:-4]
        root = ET.parse(path).getroot()
        fields = []
        for element in root.iter():
            view_id = element.get(android_id, "")
            if not view_id.startswith("@+id/") and not (element is root and view_id):
                continue
            name = view_id.split("/")[-1]
            field = re.sub(r"_([a-z0-9])", lambda m: m.group(1).upper(), name)
            if element.tag == "include":
                included = element.get("layout").split("/")[-1]
                fields.append((binding_name(included), field, name, True))
            else:
                fields.append((view_class(element.tag), field, name, False))
        root_class = view_class(root.tag)
        cls = binding_name(layout)
        lines = ["package com.solrito.commentsoldkit.databinding;", "",
                 "import android.view.LayoutInflater;", "import android.view.View;", "import android.view.ViewGroup;",
                 "import androidx.viewbinding.ViewBinding;", "import com.solrito.commentsoldkit.R;", "",
                 "public final class %s implements ViewBinding {" % cls,
                 "  private final %s rootView;" % root_class]
        lines += ["  public final %s %s;" % (t, f) for t, f, _, _ in fields]
        lines += ["", "  private %s(%s rootView%s) {" % (cls, root_class, "".join(", %s %s" % (t, f) for t, f, _, _ in fields)),
                  "    this.rootView = rootView;"] + ["    this.%s = %s;" % (f, f) for _, f, _, _ in fields] + ["  }", "",
                  "  @Override public %s getRoot() { return rootView; }" % root_class, "",
                  "  public static %s inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }" % cls, "",
                  "  public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {" % cls,
                  "    View root = inflater.inflate(R.layout.%s, parent, false);" % layout,
                  "    if (attachToParent) parent.addView(root);",
                  "    return bind(root);", "  }", "",
                  "  public static %s bind(View rootView) {" % cls]
        args = []
        for t, f, name, include in fields:
            find = "rootView.findViewById(R.id.%s)" % name
            args.append("%s.bind(%s)" % (t, find) if include else "(%s) %s" % (t, find))
        lines += ["    return new %s((%s) rootView%s);" % (cls, root_class, "".join(", " + a for a in args)), "  }", "}", ""]
        os.makedirs(out_dir, exist_ok=True)
        with open(os.path.join(out_dir, cls + ".java"), "w") as f:
            f.write("\n".join(lines))


def app(target):
    app_dir = os.path.dirname(target)
    src = os.path.join(target, "src-main")
    shutil.rmtree(src, ignore_errors=True)
    for base in (os.path.join(ROOT, "src", "main", "java"), os.path.join(ROOT, "stubs", "android")):
        for dirpath, _, files in os.walk(base):
            for name in files:
                path = os.path.join(dirpath, name)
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
    view_bindings(os.path.join(ROOT, "src", "main", "res"), src)
    for r in glob.glob(os.path.join(src, "**", "R.java"), recursive=True):
        text = open(r).read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static int ColorStateListItem_lStar\s*=\s*\d+;)",
                          r"\1 public static int ColorStateListItem_android_lStar=ColorStateListItem_lStar;", text)
            open(r, "w").write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, "com.solrito.commentsoldkit"))


if __name__ == "__main__":
    {"libs": libs, "app": app}[sys.argv[1]](os.path.abspath(sys.argv[2]))
