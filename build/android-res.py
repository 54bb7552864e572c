#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks classes.jar and libs/*.jar of every AAR in target/aar (main) into
   target/classes, and of every AAR only in target/aar-test into target/test-classes.
2. Copies each library's res/ to target/aar-res/<aar>/ with the fixes aapt 1 needs.
3. Runs one `aapt package` over src/main/res + all library res + src/main/assets: the app's
   R.java into target/generated-sources/r and target/resources.ap_ (what Robolectric reads);
   then an R.java for every library package there too, delegating to the app's R.
4. Writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
Usage: android-res.py <basedir> [aapt] [framework-res.apk]
"""
import io, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
AAPT = sys.argv[2] if len(sys.argv) > 2 else 'aapt'
FRAMEWORK = sys.argv[3] if len(sys.argv) > 3 else '/usr/share/android-framework-res/framework-res.apk'
T = os.path.join(base, 'target')
RES_OUT = os.path.join(T, 'aar-res')
APP_MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')


def aars(d):
    return sorted(f for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            u = n.upper()
            if n.endswith('/') or n == 'module-info.class' or u == 'META-INF/MANIFEST.MF' \
                    or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', u):
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


main_aars = aars(os.path.join(T, 'aar'))
test_aars = [a for a in aars(os.path.join(T, 'aar-test')) if a not in main_aars]
libs = []  # (name, package, res dir or None)
shutil.rmtree(RES_OUT, ignore_errors=True)
for src, names, dest in (('aar', main_aars, 'classes'), ('aar-test', test_aars, 'test-classes')):
    for a in names:
        with zipfile.ZipFile(os.path.join(T, src, a)) as z:
            for n in z.namelist():
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    unpack_jar(z.read(n), os.path.join(T, dest))
            if src != 'aar':
                continue
            pkg = re.search(rb'package\s*=\s*"([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
            resdir = None
            res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            if res:
                resdir = os.path.join(RES_OUT, a[:-4], 'res')
                for n in res:
                    p = os.path.join(RES_OUT, a[:-4], n)
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    with open(p, 'wb') as f:
                        f.write(z.read(n))
            libs.append((a[:-4], pkg, resdir))

# ---- aapt 1 fixes on the copies -------------------------------------------------------
ATTR_RE = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
NAME_RE = re.compile(r'\bname\s*=\s*"([^"]+)"')
FMT_RE = re.compile(r'\s*\bformat\s*=\s*"([^"]*)"')
CHILD_RE = re.compile(r'<(enum|flag)\b[^>]*?name\s*=\s*"([^"]+)"[^>]*?value\s*=\s*"([^"]+)"[^>]*/>', re.S)


def values_files(resdir):
    for d in sorted(os.listdir(resdir)):
        if d == 'values' or d.startswith('values-'):
            for f in sorted(os.listdir(os.path.join(resdir, d))):
                if f.endswith('.xml'):
                    yield os.path.join(resdir, d, f)


def read(p):
    with open(p, encoding='utf-8') as f:
        return f.read()


def write(p, s):
    with open(p, 'w', encoding='utf-8') as f:
        f.write(s)


# attr definitions (format or enum/flag values) across all libraries
defs = {}
for lib, _, resdir in libs:
    if not resdir:
        continue
    for p in values_files(resdir):
        for m in ATTR_RE.finditer(read(p)):
            name = NAME_RE.search(m.group(1))
            fmt = FMT_RE.search(m.group(1))
            kids = CHILD_RE.findall(m.group(3) or '')
            if not name or name.group(1).startswith('android:') or not (fmt or kids):
                continue
            key = (frozenset((fmt.group(1) if fmt else '').split('|')) - {''}, frozenset(kids))
            defs.setdefault(name.group(1), []).append((lib, key))
# aapt 1 refuses a second definition of an enum/flag attr (and a differing one of any attr):
# such attrs are defined once, with merged formats and values, and referenced elsewhere
conflicts = {n: {k for _, k in d} for n, d in defs.items()
             if len({k for _, k in d}) > 1 or (len({l for l, _ in d}) > 1 and any(k[1] for _, k in d))}


def fix_attr(m, top):
    name = NAME_RE.search(m.group(1))
    if not name:
        return m.group(0)
    n = name.group(1)
    if n in conflicts and top:
        return ''  # defined once, merged, in the extra res dir
    if n.startswith('android:') or n in conflicts:  # make it a reference
        return '<attr' + FMT_RE.sub('', m.group(1)).rstrip() + '/>'
    return m.group(0)


def fix_attrs(s):
    return re.sub(r'(<declare-styleable\b[^>]*?(?:/>|>.*?</declare-styleable>))|' + ATTR_RE.pattern,
                  lambda m: ATTR_RE.sub(lambda a: fix_attr(a, False), m.group(1)) if m.group(1)
                  else fix_attr(ATTR_RE.match(m.group(0)), True), s, flags=re.S)


merged = []
for n, keys in sorted(conflicts.items()):
    fmts = set().union(*(k[0] for k in keys))
    kids = {}
    for k in keys:
        for tag, kn, kv in k[1]:
            kids[kn] = (tag, kv)
    fmts -= {'enum', 'flag'}
    tag = 'enum' if all(t == 'enum' for t, _ in kids.values()) else 'flag'
    fa = ' format="%s"' % '|'.join(sorted(fmts)) if fmts else ''
    body = ''.join('\n    <%s name="%s" value="%s"/>' % (tag, kn, kv) for kn, (_, kv) in sorted(kids.items()))
    merged.append('  <attr name="%s"%s>%s</attr>' % (n, fa, body + '\n  ' if body else ''))

ID_DECL_RE = re.compile(r'<item\b[^>]*type\s*=\s*"id"[^>]*>', re.S)
for name, _, resdir in libs:
    if not resdir:
        continue
    declared = set()
    for p in values_files(resdir):
        s = read(p)
        s = re.sub(r'<id\b([^>]*?)/>', r'<item type="id"\1/>', s)
        s = re.sub(r'<id\b([^>]*?)>(.*?)</id>', r'<item type="id"\1>\2</item>', s, flags=re.S)
        s = fix_attrs(s)
        write(p, s)
        declared |= {NAME_RE.search(m.group(0)).group(1) for m in ID_DECL_RE.finditer(s)}
    used = set()
    for root, _, files in os.walk(resdir):
        for f in files:
            if f.endswith('.xml'):
                used |= set(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', read(os.path.join(root, f))))
    ids = sorted(used - declared)
    if ids:
        os.makedirs(os.path.join(resdir, 'values'), exist_ok=True)
        write(os.path.join(resdir, 'values', 'zz_ids_fix.xml'), '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
              + ''.join('  <item type="id" name="%s"/>\n' % i for i in ids) + '</resources>\n')

extra_res = []
if merged:
    d = os.path.join(RES_OUT, '_merged_attrs', 'res', 'values')
    os.makedirs(d)
    write(os.path.join(d, 'attrs.xml'), '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
          + '\n'.join(merged) + '\n</resources>\n')
    extra_res.append(os.path.dirname(d))

# ---- aapt -----------------------------------------------------------------------------
app_pkg = re.search(r'package\s*=\s*"([^"]+)"', read(APP_MANIFEST)).group(1)
pkgs = []
for _, pkg, _ in libs:
    if pkg != app_pkg and pkg not in pkgs:
        pkgs.append(pkg)
gen = os.path.join(T, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = [AAPT, 'package', '-f', '-m', '--auto-add-overlay', '-M', APP_MANIFEST, '-I', FRAMEWORK]
# src/test/res only adds qualified values (the kiosk variants tests pick by qualifier).
for d in [os.path.join(base, 'src/main/res'), os.path.join(base, 'src/test/res')] + [r for _, _, r in libs if r] + extra_res:
    if os.path.isdir(d):
        cmd += ['-S', d]
if os.path.isdir(os.path.join(base, 'src/main/assets')):
    cmd += ['-A', os.path.join(base, 'src/main/assets')]
cmd += ['-J', gen, '-F', os.path.join(T, 'resources.ap_')]
with open(os.path.join(T, 'aapt-command.txt'), 'w') as f:
    f.write(' '.join(cmd) + '\n')
r = subprocess.run(cmd)
if r.returncode:
    sys.exit('aapt failed (%d); command in target/aapt-command.txt' % r.returncode)
# One full R (the app's, ids final) and for every library package a small R whose nested
# classes extend the app's: library bytecode's getstatic on e.g. androidx/appcompat/R$attr
# resolves to the inherited field. (aapt --extra-packages would write 70+ full copies.)
app_r = os.path.join(gen, *app_pkg.split('.'), 'R.java')
s = read(app_r).replace('public static final class ', 'public static class ')
write(app_r, s)
inner = re.findall(r'public static class (\w+)', s)
for pkg in pkgs:
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    write(os.path.join(d, 'R.java'), 'package %s;\n\n/** Generated by build/android-res.py. */\npublic final class R {\n%s}\n'
          % (pkg, ''.join('  public static class %s extends %s.R.%s {}\n' % (c, app_pkg, c) for c in inner)))

# ---- Robolectric's test config ----------------------------------------------------------
d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
os.makedirs(d, exist_ok=True)
write(os.path.join(d, 'test_config.properties'),
      'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
      % (APP_MANIFEST, os.path.join(T, 'resources.ap_'), app_pkg))
print('android-res: %d main AARs, %d test AARs, %d R packages, %d merged attrs'
      % (len(main_aars), len(test_aars), len(pkgs) + 1, len(merged)))
