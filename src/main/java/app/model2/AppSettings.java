/*
 * A plain serializable holder of settings values with getters and setters and no other logic.
 * Three fields have explicit initial values: count starts at 0, enabled at false and visible at
 * true. The rest take Java defaults (null, 0 or false).
 */
package app.model2;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class's structure;
 * adding or removing members changes it, and instances serialized before the change fail to
 * deserialize.
 */
public class AppSettings implements Serializable {
    /**
     * The deprecation marker does not change behaviour; the value is still stored and serialized
     * like any other field.
     */
    @Deprecated
    public void setDescription(String description) {
        this.description = description;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show up in these settings.
     */
    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getRank() {
        return rank;
    }

    public String getOwner() {
        return owner;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public boolean isActive() {
        return active;
    }

    @Deprecated
    public String getDescription() {
        return description;
    }

    public int getVersion() {
        return version;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes these
     * settings.
     */
    public String[] getTags() {
        return tags;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getUrl() {
        return url;
    }

    private long timestamp;
    private String[] tags;
    private int size;
    private int count = 0;
    private String title;
    private String owner;
    private boolean enabled = false;
    private int priority;
    private int version;
    private int rank;
    private boolean active;
    /**
     * A new instance is visible until setVisible(false) is called, unlike active and enabled,
     * which both start false.
     */
    private boolean visible = true;
    private String summary;
    private String description;
    private String url;
    private String tag;
}
