// Android build steps that Maven lacks, run by gmavenplus in generate-sources:
// 1. the dependency graph of the AAR dependencies is walked as Gradle does (highest version of each
//    group:artifact, the version alignment of the POMs' dependencyManagement), each AAR unpacked,
//    and its jars handed to Maven as resolved artifacts;
// 2. Debian's aapt compiles the app's and the libraries' resources: the app's R, each library's R
//    (from its R.txt, with aapt's final ids) and the resource APK that Robolectric loads.
import java.nio.file.*
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir.toPath()
def out = Paths.get(project.build.directory)
Files.createDirectories(out)

// 1. AARs
RepositorySystem system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def remotes = project.remoteProjectRepositories

def fetch = { String g, String a, String v, String ext ->
    def req = new ArtifactRequest(new AetherArtifact(g, a, '', ext, v), remotes, null)
    try { system.resolveArtifact(repoSession, req).artifact.file } catch (e) { null }
}
def cmp = { String x, String y ->
    def p = { s -> s.split(/[.\-]/).collect { it.isInteger() ? it.toInteger() : it } }
    def (l, r) = [p(x), p(y)]
    for (i in 0..<Math.min(l.size(), r.size())) {
        def (m, n) = [l[i], r[i]]
        if (m == n) continue
        if (m instanceof Integer && n instanceof Integer) return m <=> n
        if (m instanceof Integer) return 1   // 1.0 > 1.0-alpha
        if (n instanceof Integer) return -1
        return m <=> n
    }
    return l.size() <=> r.size() ?: 0
}
def poms = [:]
def readPom = { String g, String a, String v ->
    def key = "$g:$a:$v"
    if (poms.containsKey(key)) return poms[key]
    def f = fetch(g, a, v, 'pom')
    def info = [packaging: 'jar', deps: [], managed: []]
    if (f) {
        def doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
        def root = doc.documentElement
        def text = { el, name -> def n = el.getElementsByTagName(name); n.length ? n.item(0).textContent.trim() : null }
        def children = (0..<root.childNodes.length).collect { root.childNodes.item(it) }
        children.each { n -> if (n.nodeName == 'packaging') info.packaging = n.textContent.trim() }
        children.each { sec ->
            if (sec.nodeName != 'dependencies' && sec.nodeName != 'dependencyManagement') return
            def ds = sec.getElementsByTagName('dependency')
            for (i in 0..<ds.length) {
                def d = ds.item(i)
                def dv = (text(d, 'version') ?: '').replaceAll(/[\[\]()]/, '').split(',')[0]
                if (!dv || dv.contains('$')) continue
                def e = [g: text(d, 'groupId'), a: text(d, 'artifactId'), v: dv, type: text(d, 'type')]
                if (sec.nodeName == 'dependencyManagement') { if (text(d, 'scope') != 'import') info.managed << e; continue }
                def scope = text(d, 'scope') ?: 'compile'
                if (scope in ['compile', 'runtime'] && text(d, 'optional') != 'true') info.deps << e
            }
        }
    }
    poms[key] = info
    info
}
// Maven's own jar dependencies keep their versions; the AAR roots bring the rest.
def mavenHas = project.artifacts.findAll { it.type != 'aar' }.collectEntries { ["$it.groupId:$it.artifactId".toString(), it] }
// A multiplatform name whose -jvm variant Maven has (okhttp -> okhttp-jvm) is that variant.
mavenHas.keySet().findAll { it.endsWith('-jvm') }.each { mavenHas[it - '-jvm'] = mavenHas[it] }
def roots = project.dependencies.findAll { it.type == 'aar' }
def scopeOf = [:]
def selected = [:]
roots.each { selected["$it.groupId:$it.artifactId".toString()] = it.version }
boolean changed = true
while (changed) {
    changed = false
    def seen = [] as Set
    def queue = roots.collect { ["$it.groupId:$it.artifactId".toString(), it.scope ?: 'compile'] }
    def newScope = [:]
    while (queue) {
        def (ga, sc) = queue.remove(0)
        if (newScope[ga] == 'compile' || newScope[ga] == sc) continue
        newScope[ga] = newScope[ga] ? 'compile' : sc
        def (g, a) = ga.split(':')
        def info = readPom(g, a, selected[ga])
        (info.deps + info.managed.findAll { selected.containsKey("$it.g:$it.a".toString()) }).each { d ->
            def dga = "$d.g:$d.a".toString()
            if (mavenHas.containsKey(dga)) return
            if (!selected[dga] || cmp(d.v, selected[dga]) > 0) { selected[dga] = d.v; changed = true }
        }
        info.deps.each { d -> def dga = "$d.g:$d.a".toString(); if (!mavenHas.containsKey(dga)) queue << [dga, sc] }
    }
    scopeOf = newScope
}

def aarDir = out.resolve('aars')
def libRes = []
def libPackages = [:]
def jars = []
def unpack = { String name, File aar ->
    def dir = aarDir.resolve(name)
    def stamp = dir.resolve('.done')
    if (!Files.exists(stamp)) {
        if (Files.exists(dir)) dir.toFile().deleteDir()
        def zip = new ZipFile(aar)
        zip.entries().each { e ->
            if (e.directory) return
            if (!(e.name == 'classes.jar' || e.name == 'R.txt' || e.name == 'AndroidManifest.xml' ||
                  e.name.startsWith('libs/') || e.name.startsWith('res/'))) return
            def t = dir.resolve(e.name)
            Files.createDirectories(t.parent)
            def bytes = zip.getInputStream(e).bytes
            if (e.name.startsWith('res/values') && e.name.endsWith('.xml')) {
                // aapt 1 reads neither <id name=""/> nor attributes that the API-29 framework lacks.
                def s = new String(bytes, 'UTF-8')
                s = s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                s = s.replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '').replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                bytes = s.getBytes('UTF-8')
            } else if (e.name.startsWith('res/') && e.name.endsWith('.xml')) {
                bytes = new String(bytes, 'UTF-8').replaceAll(/\s+android:lStar="[^"]*"/, '').getBytes('UTF-8')
            }
            Files.write(t, bytes)
        }
        zip.close()
        Files.createDirectories(dir)
        Files.write(stamp, new byte[0])
    }
    dir
}
def handler = { t -> def h = new DefaultArtifactHandler(t); h.addedToClasspath = true; h.language = 'java'; h }
def addJar = { String g, String a, String v, String classifier, File f, String sc ->
    def art = new DefaultArtifact(g, a, v, sc, 'jar', classifier, handler('jar'))
    art.file = f
    jars << art
}
def considerAar = { String g, String a, String v, File f, String sc ->
    def dir = unpack("$g-$a-$v", f)
    def classes = dir.resolve('classes.jar').toFile()
    if (classes.exists()) addJar(g, a, v, null, classes, sc)
    def libs = dir.resolve('libs')
    if (Files.isDirectory(libs)) Files.list(libs).each { addJar(g, a, v, it.fileName.toString() - '.jar', it.toFile(), sc) }
    if (Files.isDirectory(dir.resolve('res')) && dir.resolve('res').toFile().list().length > 0) libRes << dir.resolve('res')
    def mf = dir.resolve('AndroidManifest.xml')
    if (Files.exists(mf) && Files.exists(dir.resolve('R.txt'))) {
        def pkg = (mf.toFile().text =~ /package="([^"]+)"/)
        if (pkg.find()) libPackages.computeIfAbsent(pkg.group(1)) { [] } << dir.resolve('R.txt')
    }
}
selected.each { ga, v ->
    def sc = scopeOf[ga]
    if (!sc) return
    def (g, a) = ga.split(':')
    def info = readPom(g, a, v)
    File f = null
    if (info.packaging == 'aar') f = fetch(g, a, v, 'aar')
    if (!f && info.packaging != 'pom') f = fetch(g, a, v, 'jar') ?: fetch(g, a, v, 'aar')
    if (!f) return
    if (f.name.endsWith('.aar')) considerAar(g, a, v, f, sc) else addJar(g, a, v, null, f, sc)
}
// AARs that Maven itself resolved (e.g. Robolectric's androidx.test:monitor) are unpacked the same way.
def kept = project.artifacts.findAll { art ->
    if (art.type != 'aar' && !(art.file?.name?.endsWith('.aar'))) return true
    if (art.file && !selected.containsKey("$art.groupId:$art.artifactId".toString())) considerAar(art.groupId, art.artifactId, art.version, art.file, art.scope)
    false
}
project.resolvedArtifacts = (kept + jars) as LinkedHashSet
log.info("android: ${jars.size()} library jars, ${libRes.size()} resource folders")

// 2. resources
def gen = out.resolve('generated-sources/r')
if (Files.exists(gen)) gen.toFile().deleteDir()
Files.createDirectories(gen)
def symbols = out.resolve('aapt')
Files.createDirectories(symbols)
def apk = out.resolve('resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-J', gen.toString(), '--output-text-symbols', symbols.toString(),
           '-M', base.resolve('src/main/AndroidManifest.xml').toString(),
           '-I', project.properties['android.jar'],
           '-S', base.resolve('src/main/res').toString()]
libRes.unique().each { cmd += ['-S', it.toString()] }
cmd += ['-F', apk.toString()]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException('aapt failed: ' + err)
def finals = [:]
symbols.resolve('R.txt').toFile().eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.find()) finals["${m.group(2)} ${m.group(3)}"] = [m.group(1), m.group(4)]
}
libPackages.each { pkg, rtxts ->
    if (pkg == 'net.evtenia.call') return
    def byType = new TreeMap()
    rtxts.each { rtxt ->
        rtxt.toFile().eachLine { l ->
            def m = l =~ /^int(?:\[\])? (\w+) (\w+) /
            if (!m.find()) return
            def f = finals["${m.group(1)} ${m.group(2)}"]
            if (f) byType.computeIfAbsent(m.group(1)) { new TreeMap() }[m.group(2)] = f
        }
    }
    def sb = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    byType.each { type, fields ->
        sb << "  public static final class $type {\n"
        fields.each { name, f ->
            def value = f[0] == 'int[]' ? "new int[] ${f[1]}" : f[1]
            sb << "    public static final ${f[0]} $name = $value;\n"
        }
        sb << "  }\n"
    }
    sb << "}\n"
    def file = gen.resolve(pkg.replace('.', '/')).resolve('R.java')
    Files.createDirectories(file.parent)
    file.toFile().text = sb.toString()
}
// Robolectric finds the app's manifest and resources through this file on the test class path.
def cfg = out.resolve('test-config/com/android/tools/test_config.properties')
Files.createDirectories(cfg.parent)
cfg.toFile().text = "android_merged_manifest=${base.resolve('src/main/AndroidManifest.xml')}\n" +
        "android_resource_apk=${apk}\nandroid_custom_package=net.evtenia.call\n"
