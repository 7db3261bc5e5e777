/*
 * Serializable pair of an agent and a route ID. Equality compares both strings with
 * ToolUtilities.isStringEqual. toString appends the route ID in braces only when it is non-empty:
 * agent a1 with route r7 prints as a1{r7}, and without a route as a1.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

/**
 * 注册的服务ID路由信息，
 *      agent                  为注册发布服务器IP地址或ID
 *      routeID                为注册的服务存留期间，返回的唯一路由标记
 */
public class MsRegAgentPath implements Serializable {
    private static final long serialVersionUID = 8756801362853600922L;

    String agent;
    String routeID;

    public MsRegAgentPath() {

    }

    public MsRegAgentPath(String agent, String routeID) {
        setAgent(agent);
        setRouteID(routeID);
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public boolean hasRouteID() {
        return !ToolUtilities.isStringEmpty(getRouteID());
    }

    @Override
    public boolean equals(Object o) {
        // For null or a different type, this delegates to Object.equals, which compares identity
        // and so returns false here.
        if (o == null || (!(o instanceof MsRegAgentPath))) return super.equals(o);
        MsRegAgentPath oo = (MsRegAgentPath) o;
        return ToolUtilities.isStringEqual(getAgent(), oo.getAgent()) && ToolUtilities.isStringEqual(getRouteID(), oo.getRouteID());
    }

    @Override
    public String toString() {
        return getAgent() + (ToolUtilities.isStringEmpty(getRouteID()) ? "" : "{" + getRouteID() + "}");
    }

}
