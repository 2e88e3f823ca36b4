/*
 * Abstract base for entities that carry a guid, creation and modification data, comments and a
 * policy-group guid on top of ManagedObject. Subclasses supply hydrate, dehydrate, save,
 * descriptions and list formatting. clear resets the inherited state through super.clear and then
 * nulls these fields.
 */
package com.taldavel.mobile.datamodel;

import java.util.Date;

public abstract class BasicEntity extends ManagedObject {
	protected String _comments;
	protected String _createdByGuid;
	protected Date _createdDate;
	protected String _guid;
	protected Date _modifiedDate;
	protected String _policyGroupGuid;

	@Override
	public void clear() {
		// Called first so that ManagedObject's own state is reset along with the fields below.
		super.clear();

		this._comments = null;
		this._guid = null;
		this._createdByGuid = null;
		this._createdDate = null;
		this._modifiedDate = null;
		this._policyGroupGuid = null;
	}

	public abstract void dehydrate();

	public String getComments() {
		return _comments;
	}

	public String getCreatedByGuid() {
		return _createdByGuid;
	}

	public Date getCreatedDate() {
		return _createdDate;
	}

	public abstract String getDescription(EntityViewSettings entityViewSettings);

	public String getGuid() {
		return _guid;
	}

	Date getModifiedDate() {
		return _modifiedDate;
	}

	public String getPolicyGroupGuid() {
		return _policyGroupGuid;
	}

	public abstract boolean hydrate(DataContext db);

	public abstract void save(DataContext context);

	public void setComments(String comments) {
		this._comments = comments;
	}

	public void setCreatedByGuid(String employeeGuid) {
		this._createdByGuid = employeeGuid;
	}

	public void setCreatedDate(Date createdDate) {
		this._createdDate = createdDate;
	}

	public void setGuid(String guid) {
		this._guid = guid;
	}

	public void setModifiedDate(Date modifiedDate) {
		this._modifiedDate = modifiedDate;
	}

	public void setPolicyGroupGuid(String policygroupGuid) {
		this._policyGroupGuid = policygroupGuid;
	}

	public abstract String[] formatForList(EntityViewSettings entityViewSettings);
}
