#!/usr/bin/env python3
"""Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied into
target/aar/{main,test}, puts their classes into target/classes (test-only ones into target/test-classes),
makes their values readable by Debian's aapt v1 and runs aapt to make R (target/generated-sources/r) and
target/resources.ap_, which Robolectric reads."""
import glob, os, re, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir):
    out = os.path.join(T, 'aar-unpacked', os.path.basename(aar)[:-4])
    stamp = os.path.join(out, '.stamp')
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
        fix_values(out)
        open(stamp, 'w').close()
    return out


def fix_values(out):
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attr inside declare-styleable
    for f in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
        s = open(f, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
        t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)


def main():
    test_only = {os.path.basename(a) for a in glob.glob(os.path.join(T, 'aar', 'test', '*.aar'))} - \
                {os.path.basename(a) for a in glob.glob(os.path.join(T, 'aar', 'main', '*.aar'))}
    dirs = [unpack(a, os.path.join(T, 'classes')) for a in sorted(glob.glob(os.path.join(T, 'aar', 'main', '*.aar')))]
    for a in sorted(test_only):
        unpack(os.path.join(T, 'aar', 'test', a), os.path.join(T, 'test-classes'))
    res_dirs = ['src/main/res'] + [os.path.join(d, 'res') for d in dirs if os.path.isdir(os.path.join(d, 'res'))]
    # a forward @id/x before its @+id/x is refused by aapt v1: declare every @+id up front
    ids = set()
    for r in res_dirs:
        for f in glob.glob(os.path.join(r, '*', '*.xml')):
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(f, encoding='utf-8', errors='replace').read()))
    ids_dir = os.path.join(T, 'aapt-ids')
    os.makedirs(os.path.join(ids_dir, 'values'), exist_ok=True)
    with open(os.path.join(ids_dir, 'values', 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    packages = []
    for d in dirs:
        m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read())
        if m and os.path.isdir(os.path.join(d, 'res')) and m.group(1) not in packages:
            packages.append(m.group(1))
    gen = os.path.join(T, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', gen,
           '--extra-packages', ':'.join(packages), '-F', os.path.join(T, 'resources.ap_')]
    for r in res_dirs[:1] + [ids_dir] + res_dirs[1:]:
        cmd += ['-S', r]
    sys.exit(subprocess.call(cmd))


if __name__ == '__main__':
    main()
