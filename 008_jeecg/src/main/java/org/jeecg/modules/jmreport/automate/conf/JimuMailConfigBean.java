/*
 * Holds the mail settings that Spring Boot binds from properties under the jeecg.jmreport.mail
 * prefix into one component bean. At startup the binder calls the five setters, and other code
 * then reads the values through the getters. Nothing here validates the values or gives them
 * defaults, so any key that is not configured stays null. equals, canEqual and hashCode all cover
 * the same five fields, so two beans with identical settings are equal and hash alike.
 */
package org.jeecg.modules.jmreport.automate.conf;

import java.io.Serializable;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The explicit bean name lets other beans look this one up or inject it by the name
 * jimuMailConfigBean, not only by type.
 */
@Component("jimuMailConfigBean")
@ConfigurationProperties(JimuMailConfigBean.CONFIG_PREFIX)
public class JimuMailConfigBean implements Serializable {

    /**
     * Public so the annotation and any other code share one prefix string; with Spring Boot's
     * relaxed binding, a property such as jeecg.jmreport.mail.host reaches setHost.
     */
    public static final String CONFIG_PREFIX = "jeecg.jmreport.mail";

    private static final long serialVersionUID = 2818668721910899116L;

    /**
     * A Boolean object rather than a primitive, so a missing enabled key leaves null instead of
     * false, and readers must handle that third state.
     */
    private Boolean enabled;

    private String sender;

    private String username;

    private String password;

    private String host;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getSender() {
        return sender;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof JimuMailConfigBean)) return false;
        JimuMailConfigBean other = (JimuMailConfigBean) o;
        // canEqual is asked of the other object, so a subclass that overrides canEqual can refuse
        // equality with this class and keep equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        java.lang.Boolean this$enabled = this.getEnabled();
        java.lang.Boolean other$enabled = other.getEnabled();
        // Each field check is null-aware: two nulls count as equal, but a null against a value
        // does not.
        if (this$enabled == null ? other$enabled != null : !this$enabled.equals(other$enabled)) return false;
        java.lang.String this$sender = this.getSender();
        java.lang.String other$sender = other.getSender();
        if (this$sender == null ? other$sender != null : !this$sender.equals(other$sender)) return false;
        java.lang.String this$username = this.getUsername();
        java.lang.String other$username = other.getUsername();
        if (this$username == null ? other$username != null : !this$username.equals(other$username)) return false;
        java.lang.String this$password = this.getPassword();
        java.lang.String other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        java.lang.String this$host = this.getHost();
        java.lang.String other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JimuMailConfigBean;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 for null; with every field null
        // the steps give 102, 6061, 357642, 21100921 and finally 1244954382.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $enabled = this.getEnabled();
        result = result * PRIME + ($enabled == null ? 43 : $enabled.hashCode());
        final java.lang.Object $sender = this.getSender();
        result = result * PRIME + ($sender == null ? 43 : $sender.hashCode());
        final java.lang.Object $username = this.getUsername();
        result = result * PRIME + ($username == null ? 43 : $username.hashCode());
        final java.lang.Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final java.lang.Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "JimuMailConfigBean(enabled=" + this.getEnabled() + ", sender=" + this.getSender() + ", username=" + this.getUsername() + ", password=" + this.getPassword() + ", host=" + this.getHost() + ")";
    }
}
