/*
 * Holds one publish profile for either a servicenow or a github target, chosen by the type string,
 * with fluent setters that return the same instance. areParamsInvalid and
 * areParamsInvalidForUpdate dispatch on type to per-target checks. The update checks skip the
 * secret fields, and the full checks add them on top. The instantiate methods copy another
 * profile's fields into this instance, passing its secrets through the CryptoSupport service from
 * the OSGi registry to protect or unprotect them. For github profiles, checkIfGithubTokenExpiring
 * reads tokenCreationTime as epoch milliseconds to judge the token's age.
 */
package com.adobe.guides.dto;

import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

public class PublishProfileDto {
    public static final String GITHUB_TOKEN_DELIM = "-||-";
    private String profileId;
    private String type;
    private String profileName;
    private String uri;
    private String userName;
    private String password;
    private String repoName;
    private String branch;
    private String rootFolder;
    private String workerURL;
    private String clientId;
    private String clientSecret;
    private String oauthToken;
    /**
     * Epoch time in milliseconds, kept as a decimal string; checkIfGithubTokenExpiring parses it
     * with Long.parseLong.
     */
    private String tokenCreationTime;

    public String getProfileId() {
        return profileId;
    }

    public PublishProfileDto setProfileId(String profileId) {
        this.profileId = profileId;
        return this;
    }

    public PublishProfileDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }
    public PublishProfileDto setProfileName(String profileName) {
        this.profileName = profileName;
        return this;
    }

    public String getProfileName() {
        return profileName;
    }

    public PublishProfileDto setURI (String uri) {
        this.uri = uri;
        return this;
    }

    public String getURI() {
        return uri;
    }

    public PublishProfileDto setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public PublishProfileDto setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public PublishProfileDto setRepoName(String repoName) {
        this.repoName = repoName;
        return this;
    }

    public String getRepoName() {
        return repoName;
    }

    public PublishProfileDto setBranch(String branch) {
        this.branch = branch;
        return this;
    }

    public String getBranch() {
        return branch;
    }

    public PublishProfileDto setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
        return this;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public PublishProfileDto setWorkerURL(String workerURL) {
        this.workerURL = workerURL;
        return this;
    }

    public String getWorkerURL() {
        return workerURL;
    }

    public PublishProfileDto setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public PublishProfileDto setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public PublishProfileDto setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public PublishProfileDto setTokenCreationTime(String tokenCreationTime) {
        this.tokenCreationTime = tokenCreationTime;
        return this;
    }

    public String getTokenCreationTime() {
        return tokenCreationTime;
    }


    /**
     * Any type other than servicenow or github counts as invalid. A null type makes the string
     * switch throw NullPointerException before any case is tried.
     */
    public boolean areParamsInvalid() {
        switch(this.type) {
            case "servicenow":
                return areServicenowParamsInvalid();
            case "github":
                return areGithubParamsInvalid();
            default:
                return true;
        }
    }

    /**
     * Dispatches the same way as areParamsInvalid, but uses the checks that leave out password,
     * clientId, clientSecret and oauthToken, so an update request may omit every secret.
     */
    public boolean areParamsInvalidForUpdate() {
        switch(this.type) {
            case "servicenow":
                return areServiceNowParamsInvalidForUpdate();
            case "github":
                return areGithubParamsInvalidForUpdate();
            default:
                return true;
        }
    }

    /**
     * A servicenow profile needs non-empty type, profileName, uri and userName.
     * StringUtils.isEmpty treats null and "" alike as missing, while a string of spaces passes.
     */
    private boolean areServiceNowParamsInvalidForUpdate() {
        if(StringUtils.isEmpty(this.type) ||
            StringUtils.isEmpty(this.profileName) ||
            StringUtils.isEmpty(this.uri) ||
            StringUtils.isEmpty(this.userName)
            ) {
            return true;
        }
        return false;
    }

    /**
     * A github profile needs non-empty type, profileName, repoName, userName, branch, rootFolder,
     * workerURL and tokenCreationTime on both create and update.
     */
    private boolean areGithubParamsInvalidForUpdate() {
        if(StringUtils.isEmpty(this.type) ||
            StringUtils.isEmpty(this.profileName) ||
            StringUtils.isEmpty(this.repoName) ||
            StringUtils.isEmpty(this.userName) ||
            StringUtils.isEmpty(this.branch) ||
            StringUtils.isEmpty(this.rootFolder) ||
            StringUtils.isEmpty(this.workerURL) ||
            StringUtils.isEmpty(this.tokenCreationTime)
        ) {
            return true;
        }
        return false;
    }

    /**
     * The full servicenow check is the update check plus a non-empty password.
     */
    private boolean areServicenowParamsInvalid() {
        if(this.areServiceNowParamsInvalidForUpdate() ||
            StringUtils.isEmpty(this.password)
        ) {
            return true;
        }
        return false;
    }

    /**
     * The full github check is the update check plus non-empty clientId, clientSecret and
     * oauthToken.
     */
    private boolean areGithubParamsInvalid() {
        if(this.areGithubParamsInvalidForUpdate() ||
            StringUtils.isEmpty(this.clientId) ||
            StringUtils.isEmpty(this.clientSecret) ||
            StringUtils.isEmpty(this.oauthToken)
        ) {
            return true;
        }
        return false;
    }

    @JsonIgnore
    public CryptoSupport getCryptoSupport() {
        return OSGIServiceUtil.getService(PublishProfileDto.class,CryptoSupport.class);
    }

    // get PublishProfileDto from encrypted password
    public PublishProfileDto instantiateDecryptedPublishProfile(PublishProfileDto protectedPublishProfileDTO) throws CryptoException, RepositoryException {
        // Fills this instance rather than a new object from the given protected profile, and
        // returns this; the argument is only read.
        CryptoSupport cryptoSupport = getCryptoSupport();

        if (null == cryptoSupport) {
            throw new RepositoryException("Failed to instantiate crypto library");
        }

        // Servicenow unprotects only the password; github unprotects the OAuth token, client id
        // and client secret, and every other field is copied as it is. Any other type falls out of
        // the switch to the RepositoryException below.
        switch(protectedPublishProfileDTO.getType()) {
            case "servicenow":
                // A CryptoException from unprotect propagates to the caller unchanged.
                String decryptedPassword = cryptoSupport.unprotect(protectedPublishProfileDTO.getPassword());
                return this.instantiateServicenowPublishProfile(protectedPublishProfileDTO, decryptedPassword);
            case "github":
                String decryptedToken = cryptoSupport.unprotect(protectedPublishProfileDTO.getOauthToken());
                String decryptedClientID = cryptoSupport.unprotect(protectedPublishProfileDTO.getClientId());
                String decryptedClientSecret = cryptoSupport.unprotect(protectedPublishProfileDTO.getClientSecret());
                return this.instantiateGithubPublishProfile(protectedPublishProfileDTO, decryptedClientID, decryptedClientSecret, decryptedToken);
        } throw new RepositoryException("Invalid publish profile");

    }

    // get PublishProfileDto with encrypted secrets from normal profile. throws if crypto not available
    public PublishProfileDto instantiateEncryptedPublishProfile(PublishProfileDto unprotectedPublishProfileDTO) throws CryptoException, RepositoryException {
        // Mirrors the decrypt path: each secret present on the argument goes through protect, and
        // the results are written into this instance, which is returned.
        CryptoSupport cryptoSupport = getCryptoSupport();
        if (null == cryptoSupport) {
            throw new RepositoryException("Failed to get crypto library");
        }

        switch(unprotectedPublishProfileDTO.getType()) {
            case "servicenow":
                // A null password stays null instead of being protected, so the resulting profile
                // carries no password value.
                String encryptedPassword = null;
                if (unprotectedPublishProfileDTO.getPassword() != null) {
                    encryptedPassword = cryptoSupport.protect(unprotectedPublishProfileDTO.getPassword());
                }
                return this.instantiateServicenowPublishProfile(unprotectedPublishProfileDTO, encryptedPassword);
            case "github":
                // Each github secret is protected on its own; any that is null stays null in the
                // result.
                String encryptedToken = null;
                String encryptedClientID = null;
                String encryptedClientSecret = null;
                if (unprotectedPublishProfileDTO.getOauthToken() != null) {
                    encryptedToken = cryptoSupport.protect(unprotectedPublishProfileDTO.getOauthToken());
                }
                if (unprotectedPublishProfileDTO.getClientId() != null) {
                    encryptedClientID = cryptoSupport.protect(unprotectedPublishProfileDTO.getClientId());
                }
                if (unprotectedPublishProfileDTO.getClientSecret() != null) {
                    encryptedClientSecret = cryptoSupport.protect(unprotectedPublishProfileDTO.getClientSecret());
                }
                return this.instantiateGithubPublishProfile(unprotectedPublishProfileDTO, encryptedClientID, encryptedClientSecret, encryptedToken);
        } throw new RepositoryException("Invalid publish profile");
    }

    /**
     * Overwrites type, profileId, profileName, uri and userName on this instance from dto and sets
     * the given password. Github-only fields already on this instance are left as they were.
     */
    public PublishProfileDto instantiateServicenowPublishProfile(PublishProfileDto dto, String password) {
        return this.setType(dto.getType()).setProfileId(dto.getProfileId())
                .setProfileName(dto.getProfileName()).setURI(dto.getURI()).setUserName(dto.getUserName())
                .setPassword(password);
    }

    /**
     * Copies every non-secret github field from dto, including tokenCreationTime, and takes the
     * three secrets from the arguments. Password and uri on this instance are left untouched.
     */
    public PublishProfileDto instantiateGithubPublishProfile(PublishProfileDto dto, String clientId, String clientSecret, String oauthToken) {
        return this.setType(dto.getType()).setProfileId(dto.getProfileId()).setProfileName(dto.getProfileName())
                .setRepoName(dto.getRepoName()).setUserName(dto.getUserName()).setBranch(dto.getBranch())
                .setRootFolder(dto.getRootFolder()).setWorkerURL(dto.getWorkerURL()).setClientId(clientId)
                .setClientSecret(clientSecret).setOauthToken(oauthToken).setTokenCreationTime(dto.getTokenCreationTime());
    }

    /**
     * Returns true once the token's age, rounded to the nearest whole hour, exceeds 4. Math.round
     * turns 4.49 hours into 4 (false) and 4.5 hours into 5 (true), so the result flips at four and
     * a half hours.
     */
    public boolean checkIfGithubTokenExpiring() {
        long currentEpochTime = System.currentTimeMillis();

        // Long.parseLong throws NumberFormatException when tokenCreationTime is null or not a
        // plain integer.
        long generationEpoch = Long.parseLong(this.tokenCreationTime);

        long timeSinceLastGenMs = currentEpochTime - generationEpoch;

        // The cast keeps the division in floating point; for example, 16,200,000 ms / 3,600,000 =
        // 4.5 hours.
        double timeSinceLastGenHr = timeSinceLastGenMs / (double)(1000*60*60);

        long timeSinceLastGenHrRound = Math.round(timeSinceLastGenHr);

        if (timeSinceLastGenHrRound > 4l) {
            return true;
        }
        return false;
    }

}
