package com.chinamobile.icontracts.im.sync.model;

/**
 * Organization entry; the company is in value, the title, department and the other columns of the
 * platform's row beside it.
 */
public class OrganizationKind extends DataKind {

	String label;
	String title;
	String department;
	String jobDescription;
	String symbol;
	String phoneticName;
	String officeLocation;
	String phoneticNameStyle;

	public String getCompany() {
		return value;
	}

	public void setCompany(String company) {
		this.value = company;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public String getOfficeLocation() {
		return officeLocation;
	}

	public void setOfficeLocation(String officeLocation) {
		this.officeLocation = officeLocation;
	}

	public String getPhoneticNameStyle() {
		return phoneticNameStyle;
	}

	/**
	 * The ORG value: company;department as vCard has it, then title, job description, symbol,
	 * phonetic name and office location.
	 */
	@Override
	public String toString() {
		return StructuredNameKind.join(value, department, title, jobDescription, symbol,
				phoneticName, officeLocation);
	}
}
