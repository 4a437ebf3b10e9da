package com.chinamobile.icontracts.im.sync.model;

/**
 * Postal address; the formatted address is in value, its parts beside it.
 */
public class StructuredPostalKind extends DataKind {

	String label;
	String street;
	String pobox;
	String neighborhood;
	String city;
	String region;
	String postcode;
	String country;

	public void setFormatted_address(String formattedAddress) {
		this.value = formattedAddress;
	}

	public String getLabel() {
		return label;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPobox() {
		return pobox;
	}

	public void setPobox(String pobox) {
		this.pobox = pobox;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * The ADR value: pobox;neighborhood;street;city;region;postcode;country as vCard has it (the
	 * neighborhood as its extended address), then the formatted address.
	 */
	@Override
	public String toString() {
		return StructuredNameKind.join(pobox, neighborhood, street, city, region, postcode, country,
				value);
	}
}
