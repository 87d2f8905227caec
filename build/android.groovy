// Android side of the Maven build (run by gmavenplus in generate-sources):
// 1. resolves the closure of the AARs named in android.libraries / android.test.libraries as
//    Gradle does, from their Gradle module metadata (else the POM), highest version winning;
// 2. unpacks each AAR's classes (and plain jars Maven itself lacks) into target/classes, or
//    target/test-classes for the test-only ones;
// 3. runs Debian's aapt over src/main/res and the AARs' res to make R and target/app.ap_,
//    the resource table Robolectric reads; 4. makes the stand-ins' TLS certificate.
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def base = project.basedir
def stamp = new File(target, 'android.stamp')
def inputs = [new File(base, 'pom.xml'), new File(base, 'build/android.groovy'),
              new File(base, 'src/main/AndroidManifest.xml')]
def resFiles = []
new File(base, 'src/main/res').eachFileRecurse { if (it.isFile()) resFiles << it }
def newest = (inputs + resFiles).collect { it.lastModified() }.max()
if (stamp.exists() && stamp.lastModified() >= newest && new File(target, 'app.ap_').exists()) {
    log.info('Android libraries and R are up to date')
    return
}

RepositorySystem system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def cmp = { String a, String b -> new ComparableVersion(a).compareTo(new ComparableVersion(b)) }

def fetch = { String g, String a, String v, String ext ->
    try {
        system.resolveArtifact(repoSession,
                new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), repos, null)).artifact.file
    } catch (Exception e) { null }
}

// Maven resolves these itself (plain JVM libraries in the pom): the closure leaves them alone.
// AARs that Maven resolves (Robolectric's androidx.test:monitor) stay off its class path: unpacked.
def mavenHas = project.artifacts.findAll { it.type != 'aar' }.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
mavenHas += ['org.jetbrains.kotlin:kotlin-stdlib', 'org.jetbrains.kotlin:kotlin-stdlib-common',
             'org.jetbrains.kotlin:kotlin-stdlib-jdk7', 'org.jetbrains.kotlin:kotlin-stdlib-jdk8',
             'com.google.guava:listenablefuture']

def cleanVersion = { String v ->
    if (v == null) return null
    v = v.trim()
    if (v.startsWith('[') || v.startsWith('(')) {
        def parts = v.substring(1, v.length() - 1).split(',')
        v = parts.find { it.trim() }?.trim()
    }
    v
}

// Reads one module: its dependencies, constraints, the file to take, or where it is published.
def infoCache = [:]
def load = { String g, String a, String v ->
    def key = "$g:$a:$v".toString()
    if (infoCache.containsKey(key)) return infoCache[key]
    def info = [deps: [], constraints: [], ext: null, redirect: null]
    def module = fetch(g, a, v, 'module')
    if (module != null) {
        def json = new JsonSlurper().parse(module)
        def score = { Map variant ->
            def at = variant.attributes ?: [:]
            if (at['org.gradle.usage'] != 'java-runtime') return -1
            if (at['org.gradle.category'] && at['org.gradle.category'] != 'library') return -1
            def platform = at['org.jetbrains.kotlin.platform.type']
            def s = platform == 'androidJvm' ? 30 : platform == 'jvm' ? 20 : platform == null ? 10 : -100
            def env = at['org.gradle.jvm.environment']
            s += env == 'android' ? 2 : env == null ? 1 : 0
            s
        }
        def variant = json.variants.findAll { score(it) >= 0 }.max { score(it) }
        if (variant == null) {
            log.warn("no runtime variant in $key")
        } else if (variant['available-at']) {
            def at = variant['available-at']
            info.redirect = [at.group, at.module, at.version]
        } else {
            (variant.dependencies ?: []).each { d ->
                if (d.attributes?.get('org.gradle.category') in ['platform', 'enforced-platform']) return
                def dv = cleanVersion(d.version?.strictly ?: d.version?.requires ?: d.version?.prefers)
                if (dv) info.deps << [d.group, d.module, dv]
            }
            (variant.dependencyConstraints ?: []).each { d ->
                def dv = cleanVersion(d.version?.strictly ?: d.version?.requires ?: d.version?.prefers)
                if (dv) info.constraints << [d.group, d.module, dv]
            }
            def file = variant.files?.find { true }
            if (file) info.ext = file.url.substring(file.url.lastIndexOf('.') + 1)
        }
    } else {
        def pomFile = fetch(g, a, v, 'pom')
        if (pomFile == null) throw new IllegalStateException("cannot resolve $key")
        def pom = new XmlSlurper().parse(pomFile)
        def props = [:]
        pom.properties.children().each { props[it.name()] = it.text() }
        def expand = { String s -> s?.replaceAll(/\$\{([^}]+)\}/) { all, n -> props[n] ?: (n == 'project.version' ? v : all) } }
        pom.dependencies.dependency.each { d ->
            def scope = d.scope.text() ?: 'compile'
            if (!(scope in ['compile', 'runtime']) || d.optional.text() == 'true') return
            def dv = cleanVersion(expand(d.version.text()))
            if (dv && !dv.contains('${')) info.deps << [d.groupId.text(), d.artifactId.text(), dv]
        }
        def packaging = pom.packaging.text() ?: 'jar'
        info.ext = packaging == 'aar' ? 'aar' : packaging == 'pom' ? null : 'jar'
    }
    infoCache[key] = info
    info
}

// Closure: highest version wins, constraints raise versions of modules in the graph.
def closure = { List<String> tops, Set<String> skip ->
    def versions = [:]
    def constraints = [:]
    def queue = tops.collect { it.split(':') as List }
    while (queue) {
        def (g, a, v) = queue.remove(0)
        def ga = "$g:$a".toString()
        if (ga in skip) continue
        if (constraints[ga] && cmp(constraints[ga], v) > 0) v = constraints[ga]
        if (versions[ga] && cmp(versions[ga], v) >= 0) continue
        versions[ga] = v
        def info = load(g, a, v)
        if (info.redirect) queue << info.redirect
        info.constraints.each { cg, ca, cv ->
            def cga = "$cg:$ca".toString()
            if (!constraints[cga] || cmp(cv, constraints[cga]) > 0) {
                constraints[cga] = cv
                if (versions[cga] && cmp(cv, versions[cga]) > 0) queue << [cg, ca, cv]
            }
        }
        queue.addAll(info.deps)
    }
    versions
}

def split = { String s -> s.split(/\s+/).findAll { it } as List }
def mainVersions = closure(split(project.properties['android.libraries']), mavenHas)
def testVersions = closure(split(project.properties['android.test.libraries']), mavenHas)
mainVersions.each { ga, v -> testVersions.remove(ga) }

def unzip = { File zip, File into, Closure<Boolean> take ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !take(e.name)) return
            def out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}
def classFiles = { String n -> !n.startsWith('META-INF/versions/') && !n.endsWith('module-info.class') }

def aarDirs = []
[[mainVersions, classes], [testVersions, testClasses]].each { versions, into ->
    versions.each { ga, v ->
        def (g, a) = ga.split(':')
        def info = load(g, a, v)
        if (info.ext == null) return
        def file = fetch(g, a, v, info.ext)
        if (file == null) throw new IllegalStateException("cannot fetch $ga:$v@${info.ext}")
        if (info.ext == 'aar') {
            def dir = new File(target, "aar/$g.$a")
            dir.deleteDir()
            unzip(file, dir) { true }
            dir.eachFileRecurse { f ->
                if (f.name.endsWith('.jar') && (f.parentFile == dir || f.parentFile.name == 'libs')) {
                    unzip(f, into, classFiles)
                }
            }
            if (into == classes) aarDirs << dir
        } else if (info.ext == 'jar') {
            unzip(file, into, classFiles)
        }
    }
}
log.info("Android libraries: ${mainVersions.size()} main, ${testVersions.size()} test-only")

// Two things in newer AAR value files that aapt v1 with the API-29 framework cannot read.
aarDirs.each { dir ->
    def values = new File(dir, 'res')
    if (!values.exists()) return
    values.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
        def text = f.text
        def patched = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if (patched != text) f.text = patched
    }
}

// R and the resource table.
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def packages = aarDirs.findAll { new File(it, 'R.txt').exists() && new File(it, 'R.txt').length() > 0 }
        .collect { new XmlSlurper().parse(new File(it, 'AndroidManifest.xml')).@package.text() }
        .findAll { it }.unique()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
aarDirs.each { if (new File(it, 'res').exists()) cmd += ['-S', new File(it, 'res').path] }
cmd += ['-F', new File(target, 'app.ap_').path, '-J', gen.path, '--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

def sources = []
gen.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
classes.mkdirs()
if (ToolProvider.systemJavaCompiler.run(null, null, null,
        (['-nowarn', '-d', classes.path] + sources) as String[]) != 0) {
    throw new IllegalStateException('javac of R failed')
}

// The stand-ins' certificate for the host names in stubs/hosts (trusted by the test JVM).
def store = new File(target, 'stubs.p12')
if (!store.exists()) {
    def hosts = new File(base, 'stubs/hosts').readLines().findAll { it.trim() && !it.startsWith('#') }
            .collectMany { it.trim().split(/\s+/).drop(1) as List }.unique()
    def keytool = ['keytool', '-genkeypair', '-alias', 'stubs', '-keyalg', 'EC', '-groupname', 'secp256r1',
                   '-dname', 'CN=stand-ins', '-validity', '3650', '-ext', 'SAN=' + hosts.collect { "dns:$it" }.join(','),
                   '-storetype', 'PKCS12', '-keystore', store.path, '-storepass', 'stubpass', '-keypass', 'stubpass'].execute()
    keytool.waitForProcessOutput(System.out, System.err)
    if (keytool.exitValue() != 0) throw new IllegalStateException('keytool failed')
}
stamp.text = new Date().toString()
