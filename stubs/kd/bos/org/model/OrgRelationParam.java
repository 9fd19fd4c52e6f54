// Stand-in of the host platform (kd.bos), written for this project: which org relation to follow from an org.
package kd.bos.org.model;

public class OrgRelationParam {
	private Long orgId;
	private String fromViewType;
	private String toViewType;
	private String directViewType;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getFromViewType() {
		return fromViewType;
	}

	public void setFromViewType(String fromViewType) {
		this.fromViewType = fromViewType;
	}

	public String getToViewType() {
		return toViewType;
	}

	public void setToViewType(String toViewType) {
		this.toViewType = toViewType;
	}

	/** "toorg": the orgs it relates to; "fromorg": the orgs that relate to it. */
	public String getDirectViewType() {
		return directViewType;
	}

	public void setDirectViewType(String directViewType) {
		this.directViewType = directViewType;
	}
}
