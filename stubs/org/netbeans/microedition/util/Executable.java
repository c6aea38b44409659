// Stand-in for the Executable interface of NetBeans' MIDP component library, which no registry
// serves.
package org.netbeans.microedition.util;

public interface Executable {

    void execute() throws Exception;
}
