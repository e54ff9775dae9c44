package qnext.a.a.b.e;

import java.util.Collection;
import java.util.Date;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A user as the redirect server sends and receives it: identity, session, addresses and profile.
 */
public class UserTo implements ProtocolElement {
    private Integer userId;
    private String userName;
    private Integer sessionId;
    private String connectLevelIn;
    private String connectLevelOut;
    private String detectedIp;
    private String reportedIp;
    private Integer port;
    private String password;
    private String firstName;
    private String lastName;
    private String middleName;
    private String email;
    private String country;
    private String city;
    private String province;
    private String address;
    private String postalCode;
    private String homePhone;
    private String cellPhone;
    private String businessPhone;
    private String faxNumber;
    private Boolean emailShared;
    private Boolean male;
    private Date birthdate;
    private Integer proxyType;
    private Boolean subscribedToEmail;
    private Collection proxies;

    public UserTo() {
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public String getConnectLevelIn() {
        return connectLevelIn;
    }

    public void setConnectLevelIn(String connectLevelIn) {
        this.connectLevelIn = connectLevelIn;
    }

    public String getConnectLevelOut() {
        return connectLevelOut;
    }

    public void setConnectLevelOut(String connectLevelOut) {
        this.connectLevelOut = connectLevelOut;
    }

    public String getDetectedIp() {
        return detectedIp;
    }

    public void setDetectedIp(String detectedIp) {
        this.detectedIp = detectedIp;
    }

    public String getReportedIp() {
        return reportedIp;
    }

    public void setReportedIp(String reportedIp) {
        this.reportedIp = reportedIp;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public Boolean getEmailShared() {
        return emailShared;
    }

    public void setEmailShared(Boolean emailShared) {
        this.emailShared = emailShared;
    }

    public Boolean getMale() {
        return male;
    }

    public void setMale(Boolean male) {
        this.male = male;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Integer getProxyType() {
        return proxyType;
    }

    public void setProxyType(Integer proxyType) {
        this.proxyType = proxyType;
    }

    public Boolean getSubscribedToEmail() {
        return subscribedToEmail;
    }

    public void setSubscribedToEmail(Boolean subscribedToEmail) {
        this.subscribedToEmail = subscribedToEmail;
    }

    public Collection getProxies() {
        return proxies;
    }

    public void setProxies(Collection proxies) {
        this.proxies = proxies;
    }

    @Override
    public String toString() {
        return "UserTo{" +
            "userId=" + userId +
            ", userName=" + userName +
            ", sessionId=" + sessionId +
            ", connectLevelIn=" + connectLevelIn +
            ", connectLevelOut=" + connectLevelOut +
            ", detectedIp=" + detectedIp +
            ", reportedIp=" + reportedIp +
            ", port=" + port +
            ", password=" + LogFormat.mask(password) +
            ", firstName=" + firstName +
            ", lastName=" + lastName +
            ", middleName=" + middleName +
            ", email=" + email +
            ", country=" + country +
            ", city=" + city +
            ", province=" + province +
            ", address=" + address +
            ", postalCode=" + postalCode +
            ", homePhone=" + homePhone +
            ", cellPhone=" + cellPhone +
            ", businessPhone=" + businessPhone +
            ", faxNumber=" + faxNumber +
            ", emailShared=" + emailShared +
            ", male=" + male +
            ", birthdate=" + birthdate +
            ", proxyType=" + proxyType +
            ", subscribedToEmail=" + subscribedToEmail +
            ", proxies=" + LogFormat.sizeOf(proxies) +
            '}';
    }
}
