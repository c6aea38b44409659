// Stand-in for the SimpleCancellableTask of NetBeans' MIDP component library, which no registry
// serves: it only holds the executable that it is given.
package org.netbeans.microedition.util;

public class SimpleCancellableTask {

    private Executable executable;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }
}
