// Builds the JNI shim that stands in for the app's native ALAC encoder (stubs/native/alac_jni.c) against
// Debian's libavcodec (libavcodec-dev) into target/native, which the tests' java.library.path names. Without
// gcc or the headers nothing is built, and RaopStreamer stops at its encoder.
def source = new File(project.basedir, 'stubs/native/alac_jni.c')
def out = new File(project.build.directory, 'native/libalacjni.so')
if (out.exists() && out.lastModified() >= source.lastModified()) return
out.parentFile.mkdirs()
def jdk = System.getProperty('java.home')
def gcc = ['gcc', '-shared', '-fPIC', '-O2', "-I${jdk}/include", "-I${jdk}/include/linux", source.path,
           '-lavcodec', '-lavutil', '-o', out.path]
try {
    def process = gcc.execute()
    def errors = new StringBuilder()
    process.consumeProcessErrorStream(errors)
    if (process.waitFor() != 0) log.warn("ALAC shim not built (gcc and libavcodec-dev needed): ${errors}")
} catch (IOException e) {
    log.warn("ALAC shim not built: ${e.message}")
}
