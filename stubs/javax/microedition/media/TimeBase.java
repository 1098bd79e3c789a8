/*
 * Compile-time stand-in for the JSR-135 type that MicroEmulator 2.0.4's media package lacks.
 * PlayerWrapper only passes it on to its delegate. The build reads this file for compiling and
 * writes no class file for it: at run time MicroEmulator's own javax.microedition classes serve.
 */
package javax.microedition.media;

public interface TimeBase {
}
