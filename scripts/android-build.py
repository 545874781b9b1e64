#!/usr/bin/env python3
"""Build step that Android's Gradle plugin would do, for Maven (run by exec-maven-plugin).

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes.
2. Links the app's resources with every AAR's resources through Debian's aapt (API 29) into
   target/resources.ap_, with the assets; files opened with openFd (.tflite) stay uncompressed.
3. Compiles the AARs' R classes; the app's own R.java in src/main/java is kept as it is.
4. Writes com/android/tools/test_config.properties so that Robolectric finds the apk, manifest
   and assets.
Usage: android-build.py FRAMEWORK_RES_APK (from the project root; target/aars.txt lists the AARs).
"""
import io, os, re, shutil, subprocess, sys, zipfile

framework = sys.argv[1]
root = os.getcwd()
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
work = os.path.join(target, "aar")
shutil.rmtree(work, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

# Attributes that API 29 knows; newer android: attributes are dropped from AAR resources.
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+)", dump))
new_attr = re.compile(r'android:(\w+)')


def keep(name):
    return name in known


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # Style items naming an attribute that API 29 lacks are dropped.
    text = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',
                  lambda m: m.group(0) if keep(m.group(1)) else "", text, flags=re.S)
    # In a declare-styleable such an attr becomes an own attr named android_X, so that the
    # R.styleable field that library code reads (Styleable_android_X) still exists.
    text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                  lambda m: m.group(0) if keep(m.group(1)) else
                  '<attr name="android_%s" format="reference|color|float|dimension|integer|boolean|string|fraction"/>'
                  % m.group(1), text)
    return text


def rewrite_xml(text):
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if keep(m.group(1)) else "", text)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.endswith("module-info.class"):
                continue
            if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                continue
            path = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar.read(entry))


aars = open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep)
res_dirs, packages = [], []
for index, aar in enumerate(a for a in aars if a):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(z.read(entry))
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        res = [e for e in names if e.startswith("res/") and not e.endswith("/")]
        if not res:
            continue
        res_dir = os.path.join(work, str(index), "res")
        for entry in res:
            folder = entry.split("/")[1]
            version = re.search(r"-v(\d+)", folder)
            if version and int(version.group(1)) > 29:
                continue
            data = z.read(entry)
            if entry.endswith(".xml"):
                text = data.decode("utf-8")
                text = rewrite_values(text) if folder.startswith("values") else rewrite_xml(text)
                data = text.encode("utf-8")
            path = os.path.join(work, str(index), entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(data)
        res_dirs.append(res_dir)
        packages.append(package)

gen = os.path.join(work, "r")
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-0", "tflite",
           "-M", "src/main/AndroidManifest.xml", "-I", framework, "-A", "src/main/assets",
           "-S", "src/main/res", "-F", os.path.join(target, "resources.ap_"), "-J", gen,
           "--extra-packages", ":".join(sorted(set(packages)))]
for res_dir in res_dirs:
    command += ["-S", res_dir]
subprocess.run(command, check=True)

# The app's R.java is given; only the libraries' R classes are compiled from aapt's output.
os.remove(os.path.join(gen, "org", "bellerel", "aasha", "R.java"))
sources = [os.path.join(d, f) for d, _, files in os.walk(gen) for f in files if f.endswith(".java")]
subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + sources, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    out.write("android_merged_manifest=%s\n" % os.path.join(root, "src", "main", "AndroidManifest.xml"))
    out.write("android_merged_assets=%s\n" % os.path.join(root, "src", "main", "assets"))
    out.write("android_custom_package=org.bellerel.aasha\n")
