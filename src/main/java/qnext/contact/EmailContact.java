package qnext.contact;

import java.io.Serializable;

/**
 * A user record as the server layer returns it from a user search or a webmail contact import:
 * eighteen texts, each "" when unknown. It is serialized into the property cache.
 */
public class EmailContact implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uid;
	private final String username;
	private final String firstName;
	private final String lastName;
	private final String middleName;
	private final String email;
	private final String gender;
	private final String dob;
	private final String country;
	private final String city;
	private final String state;
	private final String address;
	private final String zip;
	private final String home;
	private final String business;
	private final String cell;
	private final String fax;
	private final String emailVisibility;

	/**
	 * The arguments come in this order: uid, username, firstName, lastName, middleName, email,
	 * gender, dob, country, city, state, address, zip, home, business, cell, fax, emailVisibility.
	 */
	public EmailContact(String uid, String username, String firstName, String lastName, String middleName,
			String email, String gender, String dob, String country, String city, String state,
			String address, String zip, String home, String business, String cell, String fax,
			String emailVisibility) {
		this.uid = uid;
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.middleName = middleName;
		this.email = email;
		this.gender = gender;
		this.dob = dob;
		this.country = country;
		this.city = city;
		this.state = state;
		this.address = address;
		this.zip = zip;
		this.home = home;
		this.business = business;
		this.cell = cell;
		this.fax = fax;
		this.emailVisibility = emailVisibility;
	}

	/**
	 * @return the user id
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @return the user name
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the first name
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @return the last name
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @return the middle name
	 */
	public String getMiddleName() {
		return middleName;
	}

	/**
	 * @return the e-mail address
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the gender: "1" male, "2" female, "" unknown
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * @return the birth date, "yyyy.MM.dd"
	 */
	public String getDob() {
		return dob;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return the state or province
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return the street address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the postal code
	 */
	public String getZip() {
		return zip;
	}

	/**
	 * @return the home phone
	 */
	public String getHome() {
		return home;
	}

	/**
	 * @return the business phone
	 */
	public String getBusiness() {
		return business;
	}

	/**
	 * @return the cell phone
	 */
	public String getCell() {
		return cell;
	}

	/**
	 * @return the fax number
	 */
	public String getFax() {
		return fax;
	}

	/**
	 * @return the "1" when the user shares the e-mail address
	 */
	public String getEmailVisibility() {
		return emailVisibility;
	}

	public String toString() {
		return username + " (" + uid + ")";
	}
}
