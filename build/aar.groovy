// Android steps of the Maven build (run by gmavenplus in generate-sources):
//  1. unpack every resolved AAR and put its classes.jar on the class paths of javac, kotlinc and the tests;
//  2. merge the app manifest with the libraries' manifests;
//  3. run Debian's aapt over the app's and the libraries' res (and the app's assets): R.java, resources apk;
//  4. write R.java for each library package (the symbols of its R.txt, values from the app's R.txt);
//  5. mirror the sources that compile (all but the compiler plugin's <excludes>) for kotlinc;
//  6. tell Robolectric where the merged manifest and resources apk are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.*
import java.util.zip.ZipFile

def props = new Properties()
props.putAll(project.properties)
props.putAll(session.userProperties)
def base = project.basedir
def target = new File(project.build.directory)
def pkg = props.getProperty('android.package')
def aaptExe = props.getProperty('aapt.executable', 'aapt')
def framework = props.getProperty('aapt.framework')

// ---- 1. AARs -------------------------------------------------------------------------------------
def classpathHandler = new DefaultArtifactHandler('jar') {
    boolean isAddedToClasspath() { true }
}
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def out = new File(dir, e.name)
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                zip.getInputStream(e).withCloseable { input -> Files.copy(input, out.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            }
        }
        // aapt v1 does not take two aapt2-only forms found in some libraries' values
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
            def text = f.getText('UTF-8')
            def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replaceAll(/(<attr) format="[^"]*" (name="android:[^"]+")/, '$1 $2')
                            .replaceAll(/(<attr name="android:[^"]+") format="[^"]*"/, '$1')
            if (fixed != text) f.setText(fixed, 'UTF-8')
        }
        stamp.text = a.toString()
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) {
        jar.parentFile.mkdirs()
        new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    if (new File(dir, 'libs').exists()) log.warn("AAR ${a} has libs/ jars that are not on the class path")
    a.file = jar
    a.artifactHandler = classpathHandler
    aars << [artifact: a, dir: dir]
}
def mainAars = aars.findAll { it.artifact.scope != 'test' }

// ---- 2. manifest merge ---------------------------------------------------------------------------
def mainManifest = new File(base, 'src/main/AndroidManifest.xml')
def merged = new File(target, 'merged-manifest/AndroidManifest.xml')
merged.parentFile.mkdirs()
def mergeArgs = ['--main', mainManifest.path]
def libManifests = mainAars.collect { new File(it.dir, 'AndroidManifest.xml') }.findAll { it.exists() }
if (libManifests) mergeArgs += ['--libs', libManifests*.path.join(File.pathSeparator)]
mergeArgs += ['--placeholder', "applicationId=${pkg}".toString(), '--remove-tools-declarations', '--out', merged.path]
def mergeRc = new com.android.manifmerger.Merger().process(mergeArgs as String[])
if (mergeRc != 0 || !merged.exists()) throw new IllegalStateException("manifest merge failed (${mergeRc})")

// ---- 3. aapt ---------------------------------------------------------------------------------------
def resDirs = [new File(base, 'src/main/res')].findAll { it.exists() }
resDirs += mainAars.collect { new File(it.dir, 'res') }.findAll { it.exists() && it.list()?.length }
// aapt v1 needs ids that layouts declare with @+id before another layout refers to them with @id
def ids = new TreeSet<String>()
resDirs.each { d ->
    d.eachDir { sub ->
        if (sub.name.startsWith('values')) return
        sub.eachFile { f -> if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /@\+id\/([A-Za-z0-9_.]+)/).each { ids << it[1] } }
    }
}
def idsDir = new File(target, 'aapt-ids/res/values')
idsDir.mkdirs()
new File(idsDir, 'ids.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        ids.collect { "    <item type=\"id\" name=\"${it}\"/>" }.join('\n') + '\n</resources>\n'
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '-M', merged.path, '-I', framework,
           '-J', rDir.path, '-F', apk.path, '--output-text-symbols', target.path]
(resDirs + [new File(target, 'aapt-ids/res')]).each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.exists()) cmd += ['-A', assets.path]
new File(target, 'aapt-command.txt').text = cmd.join(' ')
def proc = new ProcessBuilder(cmd as String[]).redirectErrorStream(true).start()
def aaptOut = proc.inputStream.getText('UTF-8')
def aaptRc = proc.waitFor()
new File(target, 'aapt-output.txt').text = aaptOut
if (aaptRc != 0) {
    log.error(aaptOut)
    throw new IllegalStateException("aapt failed (${aaptRc})")
}

// ---- 4. library R classes -------------------------------------------------------------------------
def appSymbols = [:]
new File(target, 'R.txt').eachLine { line ->
    def p = line.split(' ', 4)
    if (p.length == 4) appSymbols["${p[1]} ${p[2]}".toString()] = [p[0], p[3]]
}
def written = [pkg] as Set
mainAars.each { aar ->
    def rtxt = new File(aar.dir, 'R.txt')
    def manifest = new File(aar.dir, 'AndroidManifest.xml')
    if (!rtxt.exists() || rtxt.length() == 0 || !manifest.exists()) return
    def libPkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
    if (!libPkg || !written.add(libPkg)) return
    def byType = new TreeMap<String, List<String>>()
    rtxt.eachLine { line ->
        def p = line.split(' ', 4)
        if (p.length < 4) return
        def v = appSymbols["${p[1]} ${p[2]}".toString()]
        if (v == null) return
        byType.computeIfAbsent(p[1]) { [] } << "        public static ${v[0]} ${p[2]} = ${v[1]};".toString()
    }
    def out = new File(rDir, libPkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "package ${libPkg};\n\npublic final class R {\n" + byType.collect { t, lines ->
        "    public static final class ${t} {\n" + lines.join('\n') + "\n    }\n"
    }.join('') + "}\n"
}
project.addCompileSourceRoot(rDir.path)

// ---- 5. sources for kotlinc and javac: all but the compiler plugin's <excludes> ------------------------------
def compilerConfig = project.build.pluginsAsMap['org.apache.maven.plugins:maven-compiler-plugin']?.configuration
def excludes = compilerConfig?.getChild('excludes')?.children?.collect { it.value.trim() } ?: []
def matchers = excludes.collect { FileSystems.default.getPathMatcher("glob:${it}") }
def mirror = new File(target, 'kotlin-sources')
mirror.deleteDir()
['src/main/java', 'stubs'].collect { new File(base, it) }.findAll { it.exists() }.each { root ->
    root.eachFileRecurse { f ->
        if (f.directory || !(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
        def rel = root.toPath().relativize(f.toPath())
        if (matchers.any { it.matches(rel) }) return
        def link = mirror.toPath().resolve(rel)
        Files.createDirectories(link.parent)
        Files.createSymbolicLink(link, f.toPath().toAbsolutePath())
    }
}
mirror.mkdirs()

// ---- 6. Robolectric -----------------------------------------------------------------------------------
def cfg = new File(target, 'generated-test-resources/robolectric/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${merged.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${pkg}\n"
