#!/usr/bin/env python3
"""The Android steps Maven has no plugin for, run in generate-sources (see pom.xml).

1. Unpacks the classes of each AAR that maven-dependency-plugin copied to target/aars
   (main ones into target/classes, test-only ones into target/test-classes).
2. Copies each AAR's res/ to target/aar-res, rewritten so that Debian's aapt v1 (API 29) reads it.
3. Writes target/public-res/values/public.xml from the hand-written R.java files, so that every
   number in them names the same resource in the compiled table.
4. Runs aapt: target/resources.ap_ and R.java for the library packages; the hand-written R files
   stay the ones that compile.
5. Writes Robolectric's test_config.properties.

Usage: python3 build/android.py /usr/share/android-framework-res/framework-res.apk
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = sys.argv[1]
ROOT = os.path.abspath(os.path.dirname(os.path.dirname(__file__)))
TARGET = os.path.join(ROOT, 'target')
HAND_WRITTEN_R = ['de/mivotro/radio', 'androidx/cardview', 'androidx/coordinatorlayout',
                  'androidx/recyclerview']
MAX_API = 29
# android.R.attr.lStar (API 31), which framework-res 29 lacks.
LSTAR_ID = 16844359


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.infolist():
                        if not entry.is_dir() and entry.filename != 'META-INF/MANIFEST.MF':
                            jar.extract(entry, dest)


def aar_package(z):
    return re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)


def uses_own_r(z, package):
    """True where the AAR's classes name <package>/R$, so aapt must write that R."""
    if 'classes.jar' not in z.namelist():
        return False
    needle = (package.replace('.', '/') + '/R$').encode()
    with zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))) as jar:
        return any(needle in jar.read(n) for n in jar.namelist() if n.endswith('.class'))


def too_new(folder):
    return any(int(q[1:]) > MAX_API for q in folder.split('-')[1:] if re.fullmatch(r'v\d+', q))


def rewrite_values(text):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r' format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)

    def dedupe(match):
        seen = set()

        def keep(attr):
            name = re.match(r'<attr name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return attr.group(0)
        body = re.sub(r'<attr name="[^"]+"[^>]*?(/>|>.*?</attr>)', keep, match.group(2), flags=re.S)
        return match.group(1) + body + '</declare-styleable>'
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)</declare-styleable>', dedupe, text, flags=re.S)
    return text


def rewrite_res(aars):
    """Copies each AAR's res/ for aapt v1; returns the rewritten folders."""
    macros = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith('res/values') and n.endswith('.xml'):
                    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                                  z.read(n).decode()):
                        macros[name] = value.strip()
    folders = []
    for aar in aars:
        out = os.path.join(TARGET, 'aar-res', os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                parts = n.split('/')
                if parts[0] != 'res' or len(parts) != 3 or not parts[2] or too_new(parts[1]):
                    continue
                data = z.read(n)
                if n.endswith('.xml'):
                    text = data.decode()
                    for name, value in macros.items():
                        text = text.replace('@macro/' + name, value)
                    text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
                    if parts[1].startswith('values'):
                        text = rewrite_values(text)
                    elif parts[1].startswith('layout'):
                        text = text.replace('"@id/', '"@+id/')
                    data = text.encode()
                os.makedirs(os.path.join(out, parts[1]), exist_ok=True)
                with open(os.path.join(out, parts[1], parts[2]), 'wb') as f:
                    f.write(data)
        if os.path.isdir(out):
            folders.append(out)
    return folders


def hand_written_ids():
    """(type, name) -> id of every field in the hand-written R files, styleables aside."""
    ids = {}
    for package in HAND_WRITTEN_R:
        kind = None
        with open(os.path.join(ROOT, 'src/main/java', package, 'R.java')) as f:
            for line in f:
                m = re.match(r'\s*public static final class (\w+)', line)
                if m:
                    kind = m.group(1)
                m = re.match(r'\s*public static int (\w+) = (\d+);', line)
                if m and kind != 'styleable':
                    name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                    ids[(kind, name)] = int(m.group(2))
    return ids


def first_names(res_folders):
    """type -> the first resource name of that type found in the folders."""
    found = {}
    value_types = {'string-array': 'array', 'integer-array': 'array'}
    value_types.update((t, t) for t in ('string', 'color', 'dimen', 'bool', 'integer', 'attr', 'style',
                                        'plurals', 'fraction', 'drawable', 'array'))
    for folder in res_folders:
        for sub in sorted(os.listdir(folder)):
            kind = sub.split('-')[0]
            for file in sorted(os.listdir(os.path.join(folder, sub))):
                if kind != 'values':
                    found.setdefault(kind, file.split('.')[0])
                    continue
                with open(os.path.join(folder, sub, file), encoding='utf-8') as f:
                    text = f.read()
                for tag, attrs in re.findall(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text):
                    name = re.search(r'\bname="([^"]+)"', attrs)
                    typed = re.search(r'\btype="([^"]+)"', attrs)
                    kind_of = typed.group(1) if tag == 'item' and typed else value_types.get(tag)
                    if name and kind_of:
                        found.setdefault(kind_of, name.group(1))
    return found


def write_public_xml(res_folders):
    ids = hand_written_ids()
    type_ids = {kind: (value >> 16) & 0xff for (kind, _), value in ids.items()}
    free = (t for t in range(2, 0xff) if t not in type_ids.values())
    lines = []
    for kind, name in sorted(first_names(res_folders).items()):
        if kind not in type_ids:
            type_ids[kind] = next(free)
            lines.append(f'<public type="{kind}" name="{name}" id="0x7f{type_ids[kind]:02x}0000"/>')
    for (kind, name), value in sorted(ids.items()):
        if kind == 'id':
            lines.append(f'<item type="id" name="{name}"/>')
        lines.append(f'<public type="{kind}" name="{name}" id="0x{value:08x}"/>')
    folder = os.path.join(TARGET, 'public-res')
    os.makedirs(os.path.join(folder, 'values'), exist_ok=True)
    with open(os.path.join(folder, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n  ')
        f.write('\n  '.join(lines) + '\n</resources>\n')
    return folder


def add_lstar(r_file):
    """aapt v1 drops android:lStar from ColorStateListItem; androidx reads it, so put it back."""
    with open(r_file) as f:
        text = f.read()
    m = re.search(r'public static final int\[\] ColorStateListItem = \{\s*([^}]*)\};', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        return
    old = [int(v, 0) for v in m.group(1).replace(',', ' ').split()]
    new = sorted(old + [LSTAR_ID])
    text = text.replace(m.group(0), 'public static final int[] ColorStateListItem = { %s };'
                        % ', '.join('0x%08x' % v for v in new))

    def reindex(field):
        return f'{field.group(1)} = {new.index(old[int(field.group(2))])};'
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+) = (\d+);', reindex, text)
    text = text.replace('public static final int[] ColorStateListItem =',
                        'public static final int ColorStateListItem_android_lStar = %d;\n'
                        '        public static final int[] ColorStateListItem =' % new.index(LSTAR_ID))
    with open(r_file, 'w') as f:
        f.write(text)


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, 'aars/main/*.aar')))
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, 'classes'))
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars/test/*.aar'))):
        unpack_classes(aar, os.path.join(TARGET, 'test-classes'))

    packages = []
    for aar in main_aars:
        with zipfile.ZipFile(aar) as z:
            package = aar_package(z)
            if package not in packages and uses_own_r(z, package):
                packages.append(package)

    aar_res = rewrite_res(main_aars)
    app_res = os.path.join(ROOT, 'src/main/res')
    public_res = write_public_xml([app_res] + aar_res)
    gen = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
               '-S', public_res, '-S', app_res]
    for folder in aar_res:
        command += ['-S', folder]
    command += ['-I', FRAMEWORK_RES, '--extra-packages', ':'.join(packages),
                '-J', gen, '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)
    for package in HAND_WRITTEN_R:
        if os.path.exists(os.path.join(gen, package, 'R.java')):
            os.remove(os.path.join(gen, package, 'R.java'))
    for r_file in glob.glob(os.path.join(gen, '**/R.java'), recursive=True):
        add_lstar(r_file)

    config = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
                f'android_resource_apk={TARGET}/resources.ap_\n'
                'android_custom_package=de.mivotro.radio\n')


if __name__ == '__main__':
    main()
