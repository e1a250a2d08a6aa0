// Run by gmavenplus-plugin (goal execute, phase generate-sources; `project`, `log` are bound).
// 1. Unpacks every AAR dependency into target/android/aar/, then points the Maven artifact at its
//    classes.jar with a "jar" artifact handler, so compile/test-compile/surefire class paths include it.
// 2. Copies each AAR's res/ into target/android/lib-res/, dropping what API 29's framework-res lacks.
// 3. Links app res + library res with aapt into target/android/resources.ap_ (+ R.txt).
// 4. Writes R.java for the app package and for every library package (from the AAR's R.txt, with
//    the final ids) into target/generated-sources/android-r (added as a compile source root).
//    src/main/assets is packed into the same resources.ap_.
// 5. Writes com/android/tools/test_config.properties for Robolectric (added as a test resource).
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import java.util.zip.ZipFile

def props = project.properties
def out = new File(project.build.directory, 'android')
def aapt = props['android.aapt'] ?: 'aapt'
def frameworkRes = props['android.framework.res']
def appPackage = props['android.package']
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def rSrc = new File(project.build.directory, 'generated-sources/android-r')
def testRes = new File(out, 'test-resources')
out.mkdirs()
def t0 = System.currentTimeMillis()

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (!f.canonicalPath.startsWith(dir.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { i -> f.withOutputStream { o -> o << i } }
        }
    }
}

// ---- 1. AARs -> class path -------------------------------------------------------------------
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'; jarHandler.language = 'java'; jarHandler.addedToClasspath = true
def libs = []      // [artifact, dir, pkg]
def extraJars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}/${a.artifactId}")
    def stamp = new File(dir, '.source')
    if (!stamp.exists() || stamp.text != a.file.path) {
        dir.deleteDir(); unzip(a.file, dir); stamp.text = a.file.path
    }
    def pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, 'AndroidManifest.xml')).documentElement.getAttribute('package')
    libs << [artifact: a, dir: dir, pkg: pkg]
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) { // resource-only AAR: give Maven an empty jar
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        extraJars << x
    }
}
if (extraJars) {
    def all = new LinkedHashSet(project.@resolvedArtifacts)
    all.addAll(extraJars)
    project.resolvedArtifacts = all
}
log.info("android: ${libs.size()} AARs on the class path (+${extraJars.size()} libs/ jars)")

// ---- 2. library res, filtered against API 29's public framework resources ----------------------
def known = new HashSet<String>()   // "attr/lStar", "color/white", ... (public in framework-res.apk)
def dump = [aapt, 'dump', 'resources', frameworkRes].execute()
dump.inputStream.eachLine { l ->
    def m = l =~ /spec resource 0x\w+ android:(\w+)\/(\S+): flags=(0x[0-9a-f]+)/
    if (m.find() && (Long.decode(m.group(3)) & 0x40000000L)) known << "${m.group(1)}/${m.group(2)}".toString()
}
dump.waitFor()
if (known.size() < 1000) throw new IllegalStateException("could not read public resources of $frameworkRes")
def ANDROID_NS = 'http://schemas.android.com/apk/res/android'
def refPattern = ~/^[@?]\+?android:(?:(\w+)\/)?([\w.]+)$/
def unknownRef = { String v ->
    def m = refPattern.matcher(v?.trim() ?: '')
    if (!m.matches()) return false
    def type = m.group(1) ?: 'attr'
    return !known.contains("${type}/${m.group(2)}".toString())
}
def dropped = []
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def filterXml = { File src, File dst, String where ->
    def doc = dbf.newDocumentBuilder().parse(src)
    boolean changed = false
    def walk
    walk = { org.w3c.dom.Element el ->
        // attributes: android:foo="..." with unknown foo, or values that reference unknown android resources
        for (int i = el.attributes.length - 1; i >= 0; i--) {
            def at = el.attributes.item(i)
            if ((at.namespaceURI == ANDROID_NS && !known.contains("attr/${at.localName}".toString())) || unknownRef(at.value)) {
                dropped << "$where: <${el.tagName}> @${at.nodeName}=${at.value}"; el.removeAttributeNode(at); changed = true
            }
        }
        def kids = []
        for (def n = el.firstChild; n != null; n = n.nextSibling) if (n.nodeType == org.w3c.dom.Node.ELEMENT_NODE) kids << n
        kids.each { org.w3c.dom.Element k ->
            def name = k.getAttribute('name')
            boolean unknownName = (k.tagName in ['attr', 'item']) && name.startsWith('android:') &&
                    !known.contains("attr/${name.substring(8)}".toString())
            boolean unknownValue = k.tagName != 'attr' && k.getElementsByTagName('*').length == 0 && unknownRef(k.textContent)
            if (unknownName || unknownValue) {
                dropped << "$where: <${k.tagName} name=\"$name\">${k.textContent?.trim()}"; el.removeChild(k); changed = true
                return
            }
            if (k.tagName == 'id' && el.tagName == 'resources') {   // aapt2 shorthand, aapt1 wants <item type="id">
                def item = doc.createElement('item'); item.setAttribute('type', 'id'); item.setAttribute('name', name)
                el.replaceChild(item, k); changed = true; return
            }
            if (k.tagName == 'attr' && name.startsWith('android:') && k.hasAttribute('format')) { // aapt1: "already defined"
                k.removeAttribute('format'); changed = true
            }
            walk(k)
        }
    }
    walk(doc.documentElement)
    dst.parentFile.mkdirs()
    if (changed) {
        def tf = TransformerFactory.newInstance().newTransformer()
        tf.setOutputProperty(OutputKeys.ENCODING, 'UTF-8')
        tf.transform(new DOMSource(doc), new StreamResult(dst))
    } else dst.bytes = src.bytes
}
def libResRoot = new File(out, 'lib-res'); libResRoot.deleteDir()
def resDirs = []
libs.each { lib ->
    def res = new File(lib.dir, 'res')
    def files = res.exists() ? res.listFiles().findAll { it.directory } : []
    if (!files.any { it.listFiles()?.length }) return
    def dst = new File(libResRoot, "${lib.artifact.groupId}/${lib.artifact.artifactId}")
    files.each { typeDir ->
        typeDir.listFiles().each { f ->
            def target = new File(dst, "${typeDir.name}/${f.name}")
            if (f.name.endsWith('.xml')) filterXml(f, target, "${lib.artifact.artifactId}/${typeDir.name}/${f.name}")
            else { target.parentFile.mkdirs(); target.bytes = f.bytes }
        }
    }
    resDirs << dst
}
new File(out, 'dropped-resources.txt').text = dropped.join('\n') + '\n'
log.info("android: ${resDirs.size()} AARs have res/; dropped ${dropped.size()} items unknown to API 29 (see target/android/dropped-resources.txt)")

// ---- 3. aapt ------------------------------------------------------------------------------
def apk = new File(out, 'resources.ap_')
def aaptGen = new File(out, 'aapt-gen'); aaptGen.deleteDir(); aaptGen.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-F', apk.path, '-J', aaptGen.path,
           '--output-text-symbols', out.path, '-S', appRes.path]
def assets = new File(project.basedir, 'src/main/assets')
if (assets.directory) cmd << '-A' << assets.path
resDirs.each { cmd << '-S' << it.path }  // first -S wins on conflicts: app, then libraries
def p = cmd.execute()
def err = new StringBuilder(); p.consumeProcessOutput(err, err)
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
if (err) log.debug(err.toString())

// ---- 4. R classes ---------------------------------------------------------------------------
// final ids from aapt's R.txt; android attr ids (also those API 29 lacks) from android-all's android.R$attr
def finalIds = [:]
new File(out, 'R.txt').eachLine { l ->
    def m = l =~ /^int (\w+) (\w+) (0x[0-9a-f]+)$/
    if (m.matches() && m.group(1) != 'styleable') finalIds["${m.group(1)}/${m.group(2)}".toString()] = m.group(3)
}
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }?.file
def androidLoader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
def androidAttr = Class.forName('android.R$attr', false, androidLoader)
def androidAttrId = { String name -> try { androidAttr.getField(name).getInt(null) } catch (NoSuchFieldException e) { null } }

def parseRTxt = { File f ->   // -> [ints: [type: [name]], styleables: [name: [attrNameByIndex]]]
    def ints = [:].withDefault { new LinkedHashSet<String>() }
    def styleables = new LinkedHashMap<String, List<String>>()
    def children = []
    f.eachLine { l ->
        def parts = l.trim().split(/\s+/, 4)
        if (parts.length < 3) return
        if (parts[0] == 'int[]') styleables[parts[2]] = []
        else if (parts[1] == 'styleable') children << [parts[2], parts[3] as int]
        else ints[parts[1]] << parts[2]
    }
    children.each { c ->
        def owner = styleables.keySet().findAll { c[0].startsWith(it + '_') }.max { it.length() }
        if (owner == null) return
        def list = styleables[owner]
        while (list.size() <= c[1]) list << null
        list[c[1]] = c[0].substring(owner.length() + 1)
    }
    [ints: ints, styleables: styleables]
}
def missing = new TreeSet<String>()
def writeR = { String pkg, List<File> rTxts ->
    def ints = [:].withDefault { new TreeSet<String>() }
    def styleables = new TreeMap<String, List<String>>()
    rTxts.each { f -> def r = parseRTxt(f); r.ints.each { t, ns -> ints[t].addAll(ns) }; styleables.putAll(r.styleables) }
    def sb = new StringBuilder("package ${pkg};\n\n@SuppressWarnings(\"all\")\npublic final class R {\n  private R() {}\n")
    (ints.keySet() + (styleables ? ['styleable'] : [])).toSorted().each { type ->
        sb << "  public static final class ${type} {\n    private ${type}() {}\n"
        ints[type].each { n ->
            def id = finalIds["${type}/${n}".toString()]
            if (id == null) { missing << "${pkg}.R.${type}.${n}"; id = '0' }
            sb << "    public static final int ${n} = ${id};\n"
        }
        if (type == 'styleable') styleables.each { s, attrs ->
            def resolved = attrs.findAll { it != null }.collect { a ->
                def id = a.startsWith('android_') ? androidAttrId(a.substring(8)) : finalIds["attr/${a}".toString()]?.with { Long.decode(it) as int }
                if (id == null) { missing << "${pkg}.R.styleable.${s}_${a}"; id = 0 }
                [a, id]
            }.sort { x, y -> Integer.compareUnsigned(x[1], y[1]) }
            sb << "    public static final int[] ${s} = { ${resolved.collect { String.format('0x%08x', it[1]) }.join(', ')} };\n"
            resolved.eachWithIndex { x, i -> sb << "    public static final int ${s}_${x[0]} = ${i};\n" }
        }
        sb << "  }\n"
    }
    sb << "}\n"
    def f = new File(rSrc, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.text = sb.toString()
}
rSrc.deleteDir()
writeR(appPackage, [new File(out, 'R.txt')])
def byPkg = libs.findAll { new File(it.dir, 'R.txt').length() > 0 }.groupBy { it.pkg }
byPkg.each { pkg, ls -> if (pkg != appPackage) writeR(pkg, ls.collect { new File(it.dir, 'R.txt') }) }
if (missing) log.warn("android: ${missing.size()} R fields have no resource in the table (set to 0), e.g. ${missing.take(5)}")
new File(out, 'missing-r-fields.txt').text = missing.join('\n') + '\n'
project.addCompileSourceRoot(rSrc.path)

// ---- 5. Robolectric config ----------------------------------------------------------------------
def cfg = new File(testRes, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
def esc = { it.replace('\\', '\\\\') }
cfg.text = """android_merged_manifest=${esc(manifest.absolutePath)}
android_resource_apk=${esc(apk.absolutePath)}
android_custom_package=${appPackage}
"""
project.addTestResource(new Resource(directory: testRes.path))
log.info("android: R classes for ${byPkg.size() + 1} packages, ${apk.name} ${apk.length() >> 10} KiB, in ${System.currentTimeMillis() - t0} ms")
