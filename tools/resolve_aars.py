#!/usr/bin/env python3
"""Dev-time helper (not used by the build): Gradle-like resolution of Android deps from POMs
(highest requested version wins; compile+runtime scopes; edges of evicted versions dropped).
Prints a flat, non-transitive <dependency> list for pom.xml (type from the POM's packaging).
Usage: tools/resolve_aars.py g:a:v ...   (POMs are fetched into ~/.m2 with mvn)"""
import os, sys, subprocess, tempfile, re
import xml.etree.ElementTree as ET
M2 = os.path.expanduser('~/.m2/repository')
NS = {'m': 'http://maven.apache.org/POM/4.0.0'}
SKIP = {('com.google.dagger', 'dagger-lint-aar'), ('com.google.guava', 'listenablefuture')}

def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')

MISSING = set()
def fetch(coords):
    coords = [c for c in coords if not os.path.exists(pom_path(*c)) and c not in MISSING]
    if not coords: return
    items = ''.join(f'<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type></artifactItem>' for g, a, v in coords)
    d = tempfile.mkdtemp()
    open(os.path.join(d, 'pom.xml'), 'w').write(f'''<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>x</groupId><artifactId>x</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><executions><execution><id>x</id><phase>validate</phase><goals><goal>copy</goal></goals>
<configuration><outputDirectory>{d}/out</outputDirectory><artifactItems>{items}</artifactItems></configuration></execution></executions></plugin></plugins></build></project>''')
    r = subprocess.run(['mvn', '-B', '-q', 'validate'], cwd=d, capture_output=True, text=True)
    if r.returncode and len(coords) > 1:
        for c in coords: fetch([c])
    elif r.returncode:
        MISSING.add(coords[0])
        print('not in repository:', ':'.join(coords[0]), file=sys.stderr)

def vkey(v):
    k = [(1, int(x)) if x.isdigit() else (0, x) for x in re.split(r'[.-]', v)]
    return k + [(1, 0)] * (6 - len(k))

_cache = {}
def parse(g, a, v):
    if (g, a, v) in _cache: return _cache[(g, a, v)]
    t = ET.parse(pom_path(g, a, v)).getroot()
    pk = t.find('m:packaging', NS)
    deps = []
    ds = t.find('m:dependencies', NS)
    for d in (ds if ds is not None else []):
        f = lambda k, dflt=None: (d.find('m:' + k, NS).text.strip() if d.find('m:' + k, NS) is not None else dflt)
        if f('scope', 'compile') not in ('compile', 'runtime') or f('optional') == 'true': continue
        ver = (f('version') or '').replace('${project.version}', v).strip('[]')
        if not ver or (f('groupId'), f('artifactId')) in SKIP: continue
        deps.append((f('groupId'), f('artifactId'), ver, f('scope', 'compile')))
    cons = []   # Gradle publishes constraints as <dependencyManagement>
    dm = t.find('m:dependencyManagement/m:dependencies', NS)
    for d in (dm if dm is not None else []):
        f = lambda k, dflt=None: (d.find('m:' + k, NS).text.strip() if d.find('m:' + k, NS) is not None else dflt)
        if f('type') == 'pom' or not f('version'): continue
        cons.append((f('groupId'), f('artifactId'), f('version').replace('${project.version}', v).strip('[]')))
    _cache[(g, a, v)] = ((pk.text if pk is not None else 'jar'), deps, cons)
    return _cache[(g, a, v)]

roots = [tuple(c.split(':')[:3]) for c in sys.argv[1:]]
best = {}
while True:
    requested, stack, seen, constraints = {}, list(roots), set(), {}
    for g, a, v in roots: requested.setdefault((g, a), set()).add(v)
    while stack:
        g, a, v = stack.pop()
        v = best.get((g, a), v)
        if (g, a) in seen: continue
        seen.add((g, a))
        fetch([(g, a, v)])
        if not os.path.exists(pom_path(g, a, v)): continue
        for cg, ca, cv in parse(g, a, v)[2]:
            constraints.setdefault((cg, ca), set()).add(cv)
        for dg, da, dv, _ in parse(g, a, v)[1]:
            requested.setdefault((dg, da), set()).add(dv)
            stack.append((dg, da, dv))
    fetch([(g, a, v) for (g, a), vs in requested.items() for v in vs])
    new = {}
    for ga, vs in requested.items():
        vs = vs | constraints.get(ga, set())
        fetch([(*ga, v) for v in vs])
        avail = [v for v in vs if os.path.exists(pom_path(*ga, v))]
        if max(vs, key=vkey) not in avail:
            print('highest requested version missing:', ga, max(vs, key=vkey), file=sys.stderr)
        if avail: new[ga] = max(avail, key=vkey)
    if new == best: break
    best = new
for (g, a), v in sorted(best.items()):
    p, deps, _ = parse(g, a, v)
    if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, _, _ in deps):
        continue  # KMP root: only a pointer to its -android/-jvm artifact, which is listed
    t = '<type>aar</type>' if p == 'aar' else ''
    if p == 'pom': continue   # KMP/jvm "root" POMs: their -jvm/-android artifact is listed too
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}</dependency>')
