// Stand-in of the host platform (kd.bos), written for this project: the log of an import.
package kd.bos.entity.plugin;

public class ImportLogger {
}
