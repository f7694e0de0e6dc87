package info.obsanix.sally4.mhw.compilers;

/**
 * The result of a compile as it is published: the compiler, the file, its output, the status and
 * the compiler's messages.
 */
public class CompilationResultObject {
    String compiler;
    String path;
    String output;
    int status;
    String compileMessages;

    public String getCompiler() {
        return compiler;
    }

    public void setCompiler(String compiler) {
        this.compiler = compiler;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCompileMessages() {
        return compileMessages;
    }

    public void setCompileMessages(String compileMessages) {
        this.compileMessages = compileMessages;
    }
}
