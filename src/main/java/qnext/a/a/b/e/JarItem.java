package qnext.a.a.b.e;

import java.util.Date;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * One module of the version list: id, name, path, version, size, last update and the update-only flag.
 */
public class JarItem implements ProtocolElement {
    private Integer id;
    private String name;
    private String path;
    private String version;
    private Integer fileSize;
    private Date lastUpdate;
    private Boolean updateOnly;

    public JarItem() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Boolean getUpdateOnly() {
        return updateOnly;
    }

    public void setUpdateOnly(Boolean updateOnly) {
        this.updateOnly = updateOnly;
    }

    @Override
    public String toString() {
        return "JarItem{" +
            "id=" + id +
            ", name=" + name +
            ", path=" + path +
            ", version=" + version +
            ", fileSize=" + fileSize +
            ", lastUpdate=" + lastUpdate +
            ", updateOnly=" + updateOnly +
            '}';
    }
}
