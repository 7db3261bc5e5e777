package tiny.service.cmn;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One entry of the tiny-service registry table: a service (interface class name), the class that
 * implements it, the members (URIs) that provide it, and its free attributes.
 */
public class TsRegEntryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceName;

	private String implement;

	private String version;

	private String desc;

	/** URIs of the members providing the service; empty: any member. */
	private Set<String> agents = new LinkedHashSet<String>();

	private Map<String, Object> attributes = new HashMap<String, Object>();

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getImplement() {
		return implement;
	}

	public void setImplement(String implement) {
		this.implement = implement;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Set<String> getAgents() {
		return agents;
	}

	public void setAgents(Set<String> agents) {
		this.agents = agents == null ? new LinkedHashSet<String>() : agents;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return serviceName + " " + agents;
	}
}
