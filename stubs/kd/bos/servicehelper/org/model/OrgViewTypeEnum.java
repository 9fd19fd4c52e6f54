// Stand-in of the host platform (kd.bos), written for this project: the org views that the project names.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
	IS_ORGUNIT("00"), IS_ADMINISTRATIVE("01");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
