// Stand-in for libbox's setup options.
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;

    public void setBasePath(String basePath) { this.basePath = basePath; }

    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }

    public void setTempPath(String tempPath) { this.tempPath = tempPath; }

    public void setFixAndroidStack(boolean fixAndroidStack) { this.fixAndroidStack = fixAndroidStack; }
}
