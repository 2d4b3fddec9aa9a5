/*
 * Run in a child JVM as "Attach <pid> <agentJar> <bridgeJar>": attaches to the server JVM and loads
 * the agent with the bridge jar as its argument. A failure is printed on stdout, which the parent
 * reads, and ends with a non-zero exit. The parent judges success by the crux.paperagent property.
 */
package crux.paperagent;

import com.sun.tools.attach.VirtualMachine;

public final class Attach {
    private Attach() {}

    public static void main(String[] args) {
        if (args.length < 3) {
            System.out.println("usage: Attach <pid> <agentJar> <bridgeJar>");
            System.exit(2);
        }
        try {
            VirtualMachine vm = VirtualMachine.attach(args[0]);
            try {
                vm.loadAgent(args[1], args[2]);
            } finally {
                vm.detach();
            }
        } catch (Throwable t) {
            System.out.println("attach failed: " + t);
            System.exit(1);
        }
    }
}
