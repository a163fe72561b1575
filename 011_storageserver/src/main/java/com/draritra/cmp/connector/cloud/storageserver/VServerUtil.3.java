package com.draritra.cmp.connector.cloud.storageserver;

import com.draritra.cmp.connector.dto.NFS;
import com.draritra.cmp.connector.dto.Role;
import com.draritra.cmp.connector.dto.SnapMirrorDestination;
import com.draritra.cmp.connector.dto.User;
import com.draritra.cmp.connector.dto.Volume;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build NetApp manage API requests for volumes, roles, users and NFS. Each
 * method opens its own NaServer through NetAppUtility.getServer.
 */
public class VServerUtil {

	private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

	public static List<Volume> deleteVolumes(String clusterOrVserver, String user, String passwd, String vServerName,
			String volume, String force, String deleteMirror) throws Exception {

		List<Volume> deletedVolumes = new ArrayList<>();

		// The order matters: destinations are released first, then relationships are deleted, and
		// the volume is touched only after both. A failed release propagates and stops the whole
		// delete, but relationship deletes below are only logged.
		List<SnapMirrorDestination> snapMirrorDestinationList = SnapMirrorUtil.getSnapMirrorDestinationItems(clusterOrVserver, user, passwd, vServerName, volume, null, null, null);
		if(!snapMirrorDestinationList.isEmpty()) {
			for(SnapMirrorDestination snapMirrorDestination: snapMirrorDestinationList){
				SnapMirrorUtil.snapMirrorRelease(clusterOrVserver, user, passwd, snapMirrorDestination.getSourceLocation(), snapMirrorDestination.getDestinationLocation());
			}
		}

		// Delete the snapmirror relationships of the volume
		List<SnapMirrorDestination> snapMirrorRelationships = SnapMirrorUtil.getSnapMirrorRelationships(clusterOrVserver, user, passwd, vServerName, volume);
		if(!snapMirrorRelationships.isEmpty()) {
			for(SnapMirrorDestination relationship : snapMirrorRelationships) {
				try {
					SnapMirrorUtil.deleteSnapMirror(clusterOrVserver, user, passwd, vServerName, relationship.getSourceLocation(), relationship.getDestinationLocation());
				} catch (Exception e) {
					// Don't fail if we are unable to break the relationship
					log.warn("Could not delete snapmirror", e);
				}
			}
		}

		List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);

		// When no volume matches, a placeholder with just the requested name and vserver is
		// returned, so callers see a missing volume as already deleted.
		if (flexVols.isEmpty()) {
			Volume nonExistingVol = new Volume();
			nonExistingVol.setVolumeName(volume);
			nonExistingVol.setvServerName(vServerName);
			deletedVolumes.add(nonExistingVol);
		}

		// flexVols is non-null here, so this picks the first match. A match with a blank name is
		// not deleted.
		Volume flexVol = flexVols != null && !flexVols.isEmpty() ? flexVols.get(0) : null;
		if(flexVol != null &&  StringUtils.isNotBlank(flexVol.getVolumeName())) {
			deletedVolumes.add(deleteVolume(clusterOrVserver, user, passwd, vServerName, volume, force, flexVol));
		}

		return deletedVolumes;
	}


	/**
	 * Unmounts, offlines if needed, then destroys the named volume. A non-null vServerName scopes
	 * every request to that vserver.
	 */
	public static Volume deleteVolume(String clusterOrVserver, String user, String passwd, String vServerName, String volume,
									   String force, Volume flexVol) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if (vServerName != null){
			server.setVserver(vServerName);
		}

		NaElement in = new NaElement("volume-unmount");
		in.addNewChild("volume-name", volume);
		in.addNewChild("force", force);

		// Only API failures from unmount are tolerated. Other exceptions still propagate before
		// offline or destroy.
		try {
			server.invokeElem(in);
			if(log.isDebugEnabled()){
				log.debug("Volume '" + volume + "' unmounted successfully!");
			}
		} catch (NaAPIFailedException e){
			// Don't fail if we are unable to unmount the volume. The volume might not have been mounted
			log.debug("Could not unmount volume {}", volume);
		}

		// The offline step runs only when the caller passes the volume's details, and only if its
		// state is exactly "online". Any other state goes straight to destroy.
		if (flexVol != null) {
			if ("online".equals(flexVol.getState())) {
				in = new NaElement("volume-offline");
				in.addNewChild("name", volume);
				server.invokeElem(in);
				if(log.isDebugEnabled()){
					log.debug("Volume '" + volume + "' offlined successfully!");
				}
			} else if ( log.isDebugEnabled()) {
				log.debug("Volume '" + volume + "' is already offline");
			}
		}

		in = new NaElement("volume-destroy");
		in.addNewChild("name", volume);
		// A destroy failure propagates. The returned Volume is built from the arguments, not from
		// the server response.
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("Volume '" + volume + "'deleted successfully!");
		}


		Volume vol = new Volume();
		vol.setVolumeName(volume);
		vol.setvServerName(vServerName);

		return vol;
	}

	public static List<Volume> showVolumes(String clusterOrVserver, String user, String passwd, String vServerName, String volume ) throws Exception {
		return showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, null);
	}

	public static List<Volume> showVolumesPrivate(String clusterOrVserver, String user, String passwd, String vServerName, String volume) throws Exception {

		List<Volume> volumeList = new ArrayList<>();

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		String tag = "";
		// Paging loop. An empty tag means the first request, and a null next-tag from the server
		// ends the loop.
		while (tag != null) {

			// The vserver is set again on every page because the same server object is reused
			// across requests.
			if (vServerName != null){
				server.setVserver(vServerName);
			}

			NaElement in = new NaElement("volume-get-iter");
			// Each page holds at most 50 records, and the next-tag carries the cursor to the
			// following page.
			in.addNewChild("max-records", "50");

			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			// A blank volume name sends no query, so every volume visible to the connection is
			// listed.
			if (StringUtils.isNotBlank(volume)) {
				NaElement query = new NaElement("query");
				NaElement queryVolumeAttributes = new NaElement("volume-attributes");
				NaElement queryVolumeIDAttributes = new NaElement("volume-id-attributes");
				query.addChildElem(queryVolumeAttributes);
				queryVolumeAttributes.addChildElem(queryVolumeIDAttributes);

				queryVolumeIDAttributes.addNewChild("name", volume);
				in.addChildElem(query);
			}

			NaElement out = server.invokeElem(in);

			// A page reporting zero records returns whatever earlier pages collected, not only an
			// empty list.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if(log.isInfoEnabled()){
					log.info("No volume(s) information available\n");
				}
				return volumeList;
			}

			if(log.isInfoEnabled()){
				log.info(out.getChildIntValue("num-records", 0)  + " volume(s) found\n");
			}
			tag = out.getChildContent("next-tag");

			List volList = out.getChildByName("attributes-list").getChildren();
			Iterator volIter = volList.iterator();
			if(log.isDebugEnabled()){
				log.debug("---------------------Volumes-------------------------------");
			}
			while (volIter.hasNext())
			{

				NaElement volInfo = (NaElement) volIter.next();
				String protectedBy = "";
				String path = "";
				String usedSize = "";
				String totalSize = "";
				String availSize = "";
				String size = "";
				String volState = "";
				String volType = "";
				String aggrName = "";
				String volName = "";
				String vserverName = "";

				Volume vol = new Volume();

				NaElement volIdAttrs = volInfo.getChildByName("volume-id-attributes");
				if(volIdAttrs != null) {
					vserverName = volIdAttrs.getChildContent("owning-vserver-name");
					volName = volIdAttrs.getChildContent("name");
					aggrName = volIdAttrs.getChildContent("containing-aggregate-name");
					volType = volIdAttrs.getChildContent("type");
					path = volIdAttrs.getChildContent("junction-path");
				}
				// Missing attributes become empty strings so later StringUtils checks and callers
				// never see null for these fields.
				vol.setVolumeName(volName != null ? volName : StringUtils.EMPTY);
				vol.setvServerName(vserverName != null ? vserverName : StringUtils.EMPTY);
				vol.setAggregateName(aggrName != null ? aggrName : StringUtils.EMPTY);
				vol.setVolumeAccessType(volType != null ? volType : StringUtils.EMPTY);
				vol.setPath(path != null ? path : StringUtils.EMPTY);

				if(log.isDebugEnabled()){
					log.debug("Vserver Name            : " + (vserverName != null ? vserverName : StringUtils.EMPTY));
					log.debug("Volume Name             : " + (volName != null ? volName : StringUtils.EMPTY));
					log.debug("Aggregate Name          : " + (aggrName != null ? aggrName : StringUtils.EMPTY));
					log.debug("Volume type             : " + (volType != null ? volType : StringUtils.EMPTY));
				}
				NaElement volStateAttrs = volInfo.getChildByName("volume-state-attributes");
				if(volStateAttrs != null) {
					volState = volStateAttrs.getChildContent("state");
					vol.setState(volState != null ? volState : StringUtils.EMPTY);
				}
				NaElement volExportAttrs = volInfo.getChildByName("volume-export-attributes");
				if (volExportAttrs != null) {
					String volPolicy = volExportAttrs.getChildContent("policy");
					vol.setPolicy(volPolicy != null ? volPolicy : StringUtils.EMPTY);
				}
				NaElement volSecurityAttrs = volInfo.getChildByName("volume-security-attributes");
				if (volSecurityAttrs != null){
					String volSecurity = volSecurityAttrs.getChildContent("style");
					// unix style maps to nfs and ntfs to cifs, while any other style clears the
					// protocol. A blank or missing style leaves it unchanged.
					if (StringUtils.isNotBlank(volSecurity)) {
						if ("unix".equals(volSecurity)) {
							vol.setProtocol("nfs");
						} else if ("ntfs".equals(volSecurity)) {
							vol.setProtocol("cifs");
						} else {
							vol.setProtocol(null);
						}
					}
				}

				// Interface info is fetched only for volumes with a protocol that are either rw
				// type or have a junction path.
				if (StringUtils.isNotBlank(vol.getProtocol()) && (StringUtils.equalsIgnoreCase(vol.getVolumeAccessType(),"rw")
						|| StringUtils.isNotEmpty(vol.getPath()))){
					getNetInterfaceInfo(vol.getVolumeName(), vol.getProtocol(), vol, server);
				}

				if(log.isDebugEnabled()){
					log.debug("Volume state            : " + (volState != null ? volState : StringUtils.EMPTY));
				}

				NaElement volSizeAttrs = volInfo.getChildByName("volume-space-attributes");
				if(volSizeAttrs != null) {
					size = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size"));
					availSize = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size-available"));
					totalSize = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size-total"));
					usedSize = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size-used"));
				}
				vol.setSize(size != null ? size : StringUtils.EMPTY);
				vol.setAvailableSize(availSize != null ? availSize : StringUtils.EMPTY);
				vol.setTotalSize(totalSize != null ? totalSize : StringUtils.EMPTY);
				vol.setUsedSize(usedSize != null ? usedSize : StringUtils.EMPTY);

				// Node root volumes skip the SnapMirror lookup, so their secondaryVolumes and
				// protectedBy stay unset.
				if (!"true".equals(volStateAttrs.getChildContent("is-node-root"))) {
					List<SnapMirrorDestination> snapMirrorDestinationList = SnapMirrorUtil.getSnapMirrorDestinationItems(clusterOrVserver, user, passwd, vserverName, volName, null, null, null);
					vol.setSecondaryVolumes(snapMirrorDestinationList);
					String protectedByType = StringUtils.EMPTY;
					// protectedBy joins relationship types with commas and skips a type only when
					// it matches the one before it, with "data_protection" shown as "mirror". For
					// example, data_protection, data_protection, vault gives "mirror,vault", while
					// vault, data_protection, vault gives "vault,mirror,vault".
					for (SnapMirrorDestination snapMirrorDestination : snapMirrorDestinationList) {
						if (!StringUtils.equalsIgnoreCase(snapMirrorDestination.getRelationshipType(), protectedByType)) {
							protectedByType = snapMirrorDestination.getRelationshipType();
							if (StringUtils.isNotBlank(protectedBy)) {
								protectedBy = protectedBy + "," + (StringUtils.equalsIgnoreCase(snapMirrorDestination.getRelationshipType(), "data_protection") ? "mirror" : snapMirrorDestination.getRelationshipType());
							} else {
								protectedBy = StringUtils.equalsIgnoreCase(snapMirrorDestination.getRelationshipType(), "data_protection") ? "mirror" : snapMirrorDestination.getRelationshipType();
							}
						}
					}
					if (StringUtils.isNotBlank(protectedBy)) {
						vol.setProtectedBy(protectedBy);
					}
				}
				if(log.isDebugEnabled()){
					log.debug("Size (bytes)            : " + (size != null ? size : StringUtils.EMPTY));
					log.debug("Available Size (bytes)  : " + (availSize != null ? availSize : StringUtils.EMPTY));
					log.debug("----------------------------------------------------");
				}

				// Only volumes flagged as cluster volumes reach the result, though SnapMirror
				// lookups above still run for the others.
				if("true".equals(volStateAttrs.getChildContent("is-cluster-volume"))) {
					volumeList.add(vol);
				}

			}
		}

		return volumeList;
	}

	/**
	 * Asks only for vserver-name among admin-type vservers and returns the first entry listed.
	 */
	private static String getAdminVserver(String clusterOrVserver, String user, String passwd) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		NaElement in = new NaElement ("vserver-get-iter");

		NaElement query = new NaElement ("query");
		NaElement qinfo = new NaElement ("vserver-info");
		qinfo.addNewChild("vserver-type", "admin");
		query.addChildElem(qinfo);

		NaElement desiredAttrs = new NaElement("desired-attributes");
		NaElement dinfo = new NaElement ("vserver-info");
		dinfo.addNewChild("vserver-name", "");
		desiredAttrs.addChildElem(dinfo);

		in.addChildElem(query);
		in.addChildElem(desiredAttrs);

		NaElement out = server.invokeElem(in);

		NaElement attr = out.getChildByName("attributes-list");
		NaElement vserverInfo = attr.getChildByName("vserver-info");
		return vserverInfo.getChildContent("vserver-name");
	}

	public static void createRole(String clusterOrVserver, String user, String passwd, String roleName, String commandDirectoryName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		// Roles are created on the admin vserver, not on a data vserver.
		String vserver = getAdminVserver(clusterOrVserver, user, passwd);

		int index = 0;
		String cmddir, accessLevel = "all";

		// A null directory creates four entries under one role name: vserver show and volume show
		// read-only, vserver start and stop with full access. Each is a separate call, so a
		// failure partway leaves the earlier entries in place.
		if (commandDirectoryName==null) {
			//Create the default set of roles if Command Directory name is not specified
			while (index++ < 4) {
				accessLevel = "all";
				if (index == 1) {
					cmddir = "vserver show";
					accessLevel = "readonly";
				} else if (index == 2) {
					cmddir = "vserver start";
				} else if (index == 3) {
					cmddir = "vserver stop";
				} else {
					cmddir = "volume show";
					accessLevel = "readonly";
				}

				NaElement in = new NaElement("security-login-role-create");
				in.addNewChild("vserver", vserver);
				in.addNewChild("role-name", roleName);
				in.addNewChild("command-directory-name", cmddir);
				in.addNewChild("access-level", accessLevel);
				server.invokeElem(in);
			}
		} else {
			//create a single role
			NaElement in = new NaElement("security-login-role-create");
			in.addNewChild("vserver", vserver);
			in.addNewChild("role-name", roleName);
			in.addNewChild("command-directory-name", commandDirectoryName);
			in.addNewChild("access-level", "all");
			server.invokeElem(in);
		}

		log.debug("Role created successfully!");
	}

	public static List<Role> showRoles(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		List<Role> vServerRoleList = new ArrayList<>();
		String tag = "";
		// Same tag paging as the volume listing, with a null next-tag ending the loop.
		while (tag != null)
		{
			NaElement in = new NaElement("security-login-role-get-iter");

			if (vServerName != null) {
				NaElement query = new NaElement("query");
				NaElement info = new NaElement("security-login-role-info");
				info.addNewChild("vserver", vServerName);
				query.addChildElem(info);
				in.addChildElem(query);
			}

			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}

			NaElement  out = server.invokeElem(in);

			if (out.getChildIntValue("num-records", 0) == 0) {
				if(log.isDebugEnabled()){
					log.debug("No role(s) information available\n");
				}
				// Returns null rather than an empty list when a page has no records, so callers
				// must check for null.
				return null;
			}
			tag = out.getChildContent("next-tag");

			List roleList = out.getChildByName("attributes-list").getChildren();

			Iterator roleIter = roleList.iterator();
			log.debug("----------------------Roles ------------------------------");
			while(roleIter.hasNext())
			{
				NaElement roleInfo = (NaElement)roleIter.next();
				if(log.isDebugEnabled()){
					log.debug("Role Name               : " + roleInfo.getChildContent("role-name"));
					log.debug("Vserver                 : " + roleInfo.getChildContent("vserver"));
					log.debug("Command                 : " + roleInfo.getChildContent("command-directory-name"));
					log.debug("Query                   : " + roleInfo.getChildContent("role-query"));
					log.debug("Access Level            : " + roleInfo.getChildContent("access-level"));
					log.debug("----------------------------------------------------");
				}
				Role role = new Role();
				role.setRoleName(roleInfo.getChildContent("role-name"));
				role.setvServerName(roleInfo.getChildContent("vserver"));
				role.setAccessLevel(roleInfo.getChildContent("access-level"));
				role.setCommandDirectoryName(roleInfo.getChildContent("command-directory-name"));
				role.setRoleQuery(roleInfo.getChildContent("role-query"));

				vServerRoleList.add(role);
			}
		}
		return vServerRoleList;
	}

	public static void createUser(String clusterOrVserver, String user, String passwd, String userName, String pwd, String roleName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		// The login is created on the admin vserver for API access with password authentication.
		String vserver = getAdminVserver(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("security-login-create");
		in.addNewChild("application", "ontapi");
		in.addNewChild("authentication-method", "password");
		in.addNewChild("vserver", vserver);
		in.addNewChild("user-name", userName);
		in.addNewChild("password", pwd);
		in.addNewChild("role-name", roleName);
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("User created successfully!");
		}
	}

	public static List<User> showUsers(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		NaElement in = new NaElement("security-login-get-iter");
		if (vServerName != null) {
			NaElement query = new NaElement("query");
			NaElement info = new NaElement("security-login-account-info");
			info.addNewChild("vserver", vServerName);
			query.addChildElem(info);
			in.addChildElem(query);
		}
		// A single request is made here, with no next-tag paging.
		NaElement out = server.invokeElem(in);

		if (out.getChildIntValue("num-records", 0) == 0) {
			log.debug("No user(s) information available\n");
			// Returns null, not an empty list, when no accounts match.
			return null;
		}

		List userList  = out.getChildByName("attributes-list").getChildren();
		Iterator userIter = userList.iterator();
		if(log.isDebugEnabled()){
			log.debug("-----------------------Users-----------------------------");
		}
		List<User> vServerUserList = new ArrayList<>();
		while(userIter.hasNext())
		{
			NaElement accountInfo = (NaElement)userIter.next();
			if(log.isDebugEnabled()){
				log.debug("User Name               : " + accountInfo.getChildContent("user-name"));
				log.debug("Role Name               : " + accountInfo.getChildContent("role-name"));
				log.debug("Vserver                 : " + accountInfo.getChildContent("vserver"));
				log.debug("Account Locked          : " + accountInfo.getChildContent("is-locked"));
				log.debug("Application             : " + accountInfo.getChildContent("application"));
				log.debug("Authentication          : " + accountInfo.getChildContent("authentication-method"));
				log.debug("----------------------------------------------------");
			}
			User vServerUser = new User();
			vServerUser.setvServerName(accountInfo.getChildContent("vserver"));
			vServerUser.setUserName(accountInfo.getChildContent("user-name"));
			vServerUser.setRoleName(accountInfo.getChildContent("role-name"));
			vServerUser.setApplication(accountInfo.getChildContent("application"));
			// Boolean.valueOf gives true only for "true" in any case, so a missing is-locked reads
			// as false.
			vServerUser.setAccountLocked(Boolean.valueOf(accountInfo.getChildContent("is-locked")));
			vServerUser.setAuthenticationMethod(accountInfo.getChildContent("authentication-method"));
			vServerUserList.add(vServerUser);
		}
		return vServerUserList;
	}

	public static void configureNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-service-create");
		// The vserver must be set before invoke, since the request carries no vserver of its own.
		// With null, the request goes to whatever the connection targets by default.
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("NFS service created successfully!");
		}
	}

	public static void enableNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-enable");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("NFS service enabled successfully!");
		}
	}

	public static void disableNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-disable");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("NFS service disabled successfully!");
		}
	}

	public static NFS showNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-service-get");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		NaElement out = server.invokeElem(in);

		NaElement attrs = out.getChildByName("attributes");
		if (attrs == null){
			if(log.isDebugEnabled()){
				log.debug("NFS information in not available\n");
			}
		}
		NaElement nfsInfo = attrs.getChildByName("nfs-info");

		// Each flag reads as "disabled" only when the server returns "false" in any case; any
		// other value is "enabled".
		String nfsAccess = "enabled";
		if (nfsInfo.getChildContent("is-nfs-access-enabled").compareToIgnoreCase("false") == 0) {
			nfsAccess = "disabled";
		}
		String nfsv3 = "enabled";
		if (nfsInfo.getChildContent("is-nfsv3-enabled").compareToIgnoreCase("false") == 0) {
			nfsv3 = "disabled";
		}
		String nfsv4 = "enabled";
		if (nfsInfo.getChildContent("is-nfsv40-enabled").compareToIgnoreCase("false") == 0) {
			nfsv4 = "disabled";
		}

		if(log.isDebugEnabled()){
			log.debug("----------------------------------------------------");
			log.debug("Vserver Name            : " + nfsInfo.getChildContent("vserver"));
			log.debug("General NFS access      : " + nfsAccess);
			log.debug("NFS v3                  : " + nfsv3);
			log.debug("NFS v4.0                : " + nfsv4);
			log.debug("----------------------------------------------------");
		}


		NFS nfs = new NFS();
		// The vserver name comes from the argument, not from the response.
		nfs.setvServerName(vServerName);
		nfs.setNFSAccess(Boolean.valueOf(nfsAccess));
		nfs.setNFSV3(Boolean.valueOf(nfsv3));
		nfs.setNFSV4(Boolean.valueOf(nfsv4));

		return nfs;
	}



}
