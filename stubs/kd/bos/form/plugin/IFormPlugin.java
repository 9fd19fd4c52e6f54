// Stand-in of the host platform (kd.bos), written for this project: a plug-in of a form.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
