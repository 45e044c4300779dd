// Stand-in for the device's REST configuration daemon user stats (tm/auth/user/stats): GET answers
// the role of the requesting user (the user of the request's basic authorization), read from the
// users of the device's SOAP API stand-in, as the tmsh role name, in the stats form.
package com.f5.mgmt.tm.auth;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.TMParsedStats;
import com.f5.rest.common.TMStatTable;
import com.f5.rest.workers.authn.providers.mcpremote.McpRolesHelper;

import iControl.ManagementUserManagementUserRole;

public class UserStatsWorker extends RestWorker {
    public static final String WORKER_URI_PATH = "tm/auth/user/stats";

    private static final String ROLE_PREFIX = "USER_ROLE_";

    @Override
    protected void onGet(RestOperation request) {
        String user = request.getAuthUser();
        if (user == null) {
            request.setStatusCode(401);
            request.fail(new SecurityException("No user given"));
            return;
        }
        ManagementUserManagementUserRole role;
        try {
            role = new Interfaces("localhost", user, null).getManagementUserManagement()
                    .get_role(new String[] { user })[0];
        } catch (Exception e) {
            request.setStatusCode(401);
            request.fail(new SecurityException("Unknown user " + user, e));
            return;
        }
        // USER_ROLE_ADMINISTRATOR is the role shown as "Administrator", whose tmsh name is "admin".
        String shown = role.name().substring(ROLE_PREFIX.length()).toLowerCase();
        TMStatTable table = new TMStatTable();
        table.name = "https://localhost/mgmt/tm/auth/user/" + user + "/stats";
        table.simpleValues.put("name", user);
        table.simpleValues.put("role",
                McpRolesHelper.properNameMap.get(Character.toUpperCase(shown.charAt(0)) + shown.substring(1)));
        TMParsedStats stats = new TMParsedStats();
        stats.tables.add(table);
        request.setBody(stats.toJson());
        request.complete();
    }
}
