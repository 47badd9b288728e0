#!/usr/bin/env python3
"""Prepares the Maven build of an Android app that Maven cannot take as it comes.

tools/libraries/pom.xml names the app's libraries as published. This script reads their graph with
maven-dependency-plugin, keeps one version of each library (the highest, androidx groups aligned as
Gradle aligns them), fetches each jar and AAR, puts every class jar in prepared/libs, runs Debian's
aapt once over the app's res/ and the AARs' res/ (R classes and resources.ap_) and writes
prepared/pom.xml, the parent of the project's pom, which puts those jars on the class path.
Run it from anywhere; the build's README command runs it before Maven.
"""
import hashlib, json, os, re, shutil, subprocess, sys, urllib.request, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'prepared')
LIBRARIES = os.path.join(ROOT, 'tools', 'libraries', 'pom.xml')
CENTRAL = 'https://repo.maven.apache.org/maven2'
M2 = os.path.join(os.path.expanduser('~'), '.m2', 'repository')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
FRAMEWORK_API = 29
APP_PACKAGE = 'com.example.new_sonic'
ALIGNED = re.compile(r'^androidx\.')
SCOPES = ['compile', 'runtime', 'test', 'provided', 'system']


def version_key(v):
    nums, _, qual = v.partition('-')
    parts = [int(p) if p.isdigit() else 0 for p in nums.split('.')] + [0] * 4
    m = re.match(r'(alpha|beta|rc)(\d*)', qual)
    rank = ({'alpha': 0, 'beta': 1, 'rc': 2}[m.group(1)], int(m.group(2) or 0)) if m else (3, 0)
    return parts[:4], rank


def mvn(*args):
    p = subprocess.run(['mvn', '-B', '-q', *args], capture_output=True, text=True)
    return p.returncode == 0, p.stdout + p.stderr


def write_pinned_pom(pins):
    with open(LIBRARIES) as f:
        pom = f.read()
    managed = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>\n'
        for (g, a), v in sorted(pins.items()) for t in ('jar', 'aar'))
    pom = pom.replace('<dependencyManagement>\n    <dependencies>', '<dependencyManagement>\n    <dependencies>\n' + managed, 1)
    path = os.path.join(OUT, 'libraries', 'pom.xml')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(pom)
    return path


def read_graph(pins):
    """Runs dependency:tree until one version of each library stands in it. Returns {(g, a): (version, type, scope)}."""
    tree = os.path.join(OUT, 'libraries', 'tree.txt')
    for _ in range(60):
        ok, log = mvn('-f', write_pinned_pom(pins), 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree',
                      f'-DoutputFile={tree}', '-DoutputType=text')
        if not ok:
            m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', log)
            if not m:
                sys.exit('dependency:tree failed:\n' + log)
            for chain in m.group(1).split(', '):
                g, a, _t, v = chain.split(' -> ')[-1].split(':')[:4]
                v = v.strip('[]()').split(',')[0]
                if (g, a) not in pins or version_key(v) > version_key(pins[g, a]):
                    pins[g, a] = v
            continue
        graph = {}
        with open(tree) as f:
            for line in f.read().splitlines()[1:]:
                parts = re.sub(r'^[|+\\\- ]+', '', line).split(' ')[0].split(':')
                g, a, t, v, scope = parts[0], parts[1], parts[2], parts[-2], parts[-1]
                old = graph.get((g, a))
                if old and version_key(old[0]) > version_key(v):
                    v, t = old[0], old[1]
                if old and SCOPES.index(old[2]) < SCOPES.index(scope):
                    scope = old[2]
                graph[g, a] = (v, t, scope)
        want = {ga: v for ga, (v, _t, _s) in graph.items()}
        groups = {}
        for (g, a), v in want.items():
            if ALIGNED.match(g) and version_key(v) > version_key(groups.get(g, '0')):
                groups[g] = v
        for (g, a), v in want.items():
            if g in groups and groups[g] != v and find_artifact(g, a, groups[g], ('pom',)):
                want[g, a] = groups[g]
        changed = {ga: v for ga, v in want.items() if pins.get(ga) != v and graph[ga][0] != v}
        if not changed:
            return graph
        pins.update(want)
    sys.exit('the library graph did not settle')


def find_artifact(g, a, v, exts):
    """The path of g:a:v in the local repository for the first extension served, fetched from Central if need be."""
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"
    for ext in exts:
        path = os.path.join(M2, f'{rel}.{ext}')
        if os.path.exists(path):
            return path
        if os.path.exists(path + '.missing'):
            continue
        os.makedirs(os.path.dirname(path), exist_ok=True)
        try:
            with urllib.request.urlopen(f'{CENTRAL}/{rel}.{ext}', timeout=60) as r, open(path + '.part', 'wb') as f:
                shutil.copyfileobj(r, f)
            os.replace(path + '.part', path)
            return path
        except urllib.error.HTTPError as e:
            if e.code != 404:
                raise
            open(path + '.missing', 'w').close()
    return None


def unpack(graph):
    libs, res_dirs, packages = [], [], []
    shutil.rmtree(os.path.join(OUT, 'aar'), ignore_errors=True)
    os.makedirs(os.path.join(OUT, 'libs'), exist_ok=True)
    for (g, a), (v, t, scope) in sorted(graph.items()):
        if t == 'pom' or scope in ('provided', 'system'):
            continue
        exts = ('aar', 'jar') if t == 'aar' else ('jar', 'aar')
        path = find_artifact(g, a, v, exts)
        if path is None:
            # A multiplatform parent has nothing of its own; anything else is worth a word.
            if not find_artifact(g, a, v, ('module',)):
                print(f'prepare: no jar or AAR for {g}:{a}:{v}', file=sys.stderr)
            continue
        name = f'{g}__{a}__{v}'
        if path.endswith('.jar'):
            libs.append((name, path, scope))
            continue
        with zipfile.ZipFile(path) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    target = os.path.join(OUT, 'libs', f"{name}{'' if entry == 'classes.jar' else '__' + os.path.basename(entry)}")
                    if not target.endswith('.jar'):
                        target += '.jar'
                    with z.open(entry) as src, open(target, 'wb') as dst:
                        shutil.copyfileobj(src, dst)
                    libs.append((name + entry, target, scope))
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if res and scope in ('compile', 'runtime'):
                root = os.path.join(OUT, 'aar', name)
                z.extractall(root, res)
                res_dirs.append(os.path.join(root, 'res'))
                manifest = z.read('AndroidManifest.xml').decode()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return libs, res_dirs, packages


def known_framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', dump))


def clean_res(res_dir, known):
    """Rewrites what aapt 1 and a framework-res of API 29 can't read: newer qualifiers, attributes and <id/>."""
    for sub in os.listdir(res_dir):
        api = re.search(r'-v(\d+)', sub)
        if api and int(api.group(1)) > FRAMEWORK_API:
            shutil.rmtree(os.path.join(res_dir, sub))
            continue
        for name in os.listdir(os.path.join(res_dir, sub)):
            path = os.path.join(res_dir, sub, name)
            if not name.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = re.sub(r'<id name=("[^"]+")\s*/>', r'<item type="id" name=\1/>', text)
            unknown = lambda m: m.group(1) not in known
            new = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: '' if unknown(m) else m.group(0), new)
            new = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown(m) else m.group(0), new)
            new = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: '' if unknown(m) else m.group(0), new)
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def run_aapt(res_dirs, packages):
    known = known_framework_attrs()
    for d in res_dirs:
        clean_res(d, known)
    gen = os.path.join(OUT, 'r', 'src')
    shutil.rmtree(os.path.join(OUT, 'r'), ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen,
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-F', os.path.join(OUT, 'resources.ap_'), '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    extra = sorted(set(packages) - {APP_PACKAGE})
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode:
        sys.exit('aapt failed:\n' + p.stdout + p.stderr)
    sources = [os.path.join(dp, f) for dp, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    classes = os.path.join(OUT, 'r', 'classes')
    subprocess.run(['javac', '-nowarn', '-d', classes, '--release', '17', *sources], check=True)
    jar = os.path.join(OUT, 'libs', 'app-R.jar')
    with zipfile.ZipFile(jar, 'w') as z:
        for dp, _, fs in os.walk(classes):
            for f in fs:
                z.write(os.path.join(dp, f), os.path.relpath(os.path.join(dp, f), classes))
    config = os.path.join(OUT, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f"android_merged_manifest={os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(OUT, 'resources.ap_')}\n"
                f"android_custom_package={APP_PACKAGE}\n")
    return jar


def write_parent(libs):
    deps = ''.join(
        f'    <dependency><groupId>prepared</groupId><artifactId>{hashlib.sha1(n.encode()).hexdigest()[:16]}</artifactId>'
        f'<version>1</version><scope>system</scope><systemPath>{p}</systemPath></dependency>\n' for n, p, _s in libs)
    with open(os.path.join(OUT, 'pom.xml'), 'w') as f:
        f.write(f'''<?xml version="1.0" encoding="UTF-8"?>
<!-- Written by tools/prepare.py: the class jars of the app's libraries, for the project's pom. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>com.example.new_sonic</groupId>
  <artifactId>prepared-libraries</artifactId>
  <version>1.0</version>
  <packaging>pom</packaging>
  <dependencies>
{deps}  </dependencies>
</project>
''')


def main():
    os.makedirs(OUT, exist_ok=True)
    stamp = os.path.join(OUT, 'libraries.sha1')
    with open(LIBRARIES, 'rb') as f:
        digest = hashlib.sha1(f.read()).hexdigest()
    cached = os.path.join(OUT, 'libraries', 'libs.json')
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(cached):
        with open(cached) as f:
            libs, res_dirs, packages = json.load(f)
    else:
        graph = read_graph({})
        libs, res_dirs, packages = unpack(graph)
        with open(cached, 'w') as f:
            json.dump([libs, res_dirs, packages], f)
        with open(stamp, 'w') as f:
            f.write(digest)
    r_jar = run_aapt(res_dirs, packages)
    write_parent(libs + [('app-R', r_jar, 'compile')])
    print(f'prepared: {len(libs)} library jars, {len(res_dirs)} resource folders, R for {len(packages) + 1} packages')


if __name__ == '__main__':
    main()
