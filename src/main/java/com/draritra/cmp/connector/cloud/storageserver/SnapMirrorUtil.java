/*
 * Drives SnapMirror relationships through the netapp.manage API. Each public static method opens
 * an NaServer connection and may scope it to a vserver. It then builds an NaElement request,
 * invokes it, and either logs the reply or maps it into the connector's DTOs. The listing methods
 * page through *-get-iter calls, passing each reply's next-tag into the next request until no tag
 * comes back or a page reports zero records. snapMirrorCreate chains the calls: create, poll
 * getSnapMirrorDestinations until the relationship is listed, initialize, then poll again until
 * the mirror state reads snapmirrored. No state is kept between calls beyond the logger and one
 * constant.
 */
package com.draritra.cmp.connector.cloud.storageserver;

import com.draritra.cmp.connector.dto.SnapMirrorDestination;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;
import com.draritra.cmp.connector.dto.SnapMirrorVolumeStatus;
import com.draritra.cmp.connector.dto.Volume;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; every method takes host and credentials as arguments and builds its
 * own request from them, so callers can use any method without setting anything up first.
 */
public class SnapMirrorUtil {
    private static final Logger log = LoggerFactory.getLogger(SnapMirrorUtil.class);

    /**
     * Mirror state that snapMirrorCreate waits for after sending snapmirror-initialize; it is
     * compared with equals, so the listing must report exactly this lower-case text for the poll
     * to succeed.
     */
    private static final String SNAPMIRRORED = "snapmirrored";

    /**
     * Fetches snapmirror-get-status and writes the availability flag and every field of each
     * status entry to the debug log; nothing is returned, so the method only serves diagnostics. A
     * null location sends the request with no location child at all.
     */
    public static void getSnapmirrorStatus(String clusterOrVserver, String user, String passwd,
            String location, String vServerName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        // The vserver is set on the connection rather than in the request, so this has to happen
        // before invokeElem below.
        server.setVserver(vServerName);

        // Invoke the snapmirror-get-status
        NaElement xi = new NaElement("snapmirror-get-status");
        if (null != location) {
            xi.addNewChild("location", location);
        }
        NaElement xo = server.invokeElem(xi);

        // Print data from the called API
        if (log.isDebugEnabled()) {
            log.debug("------------------------------------");
        }
        if (log.isDebugEnabled()) {
            log.debug("Is snapmirror available: ");
        }
        if (log.isDebugEnabled()) {
            log.debug(xo.getChildContent("is-available"));
        }

        if (log.isDebugEnabled()) {
            log.debug("------------------------------------");
        }
        // Parse the return data and print each snapmirror status

        List status = xo.getChildByName("snapmirror-status").getChildren();
        // Children come back as a raw List, so each entry is cast to NaElement before its fields
        // are read; an empty list simply logs the header lines and returns.
        for (final Object aStatus : status) {

            NaElement statusInfo = (NaElement) aStatus;
            if (log.isDebugEnabled()) {
                log.debug("Base snapshot:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("base-snapshot"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Contents:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("contents"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Current transfer error:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("current-transfer-error"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Current transfer type:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("current-transfer-type"));
            }

            if (log.isDebugEnabled()) {
                log.debug("Destination location:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("destination-location"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Lag time:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("lag-time"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Last transfer duration:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("last-transfer-duration"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Last transfer from:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("last-transfer-from"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Last transfer size:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("last-transfer-size"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Last transfer type:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("last-transfer-type"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Mirror timestamp:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("mirror-timestamp"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Source location:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("source-location"));
            }
            if (log.isDebugEnabled()) {
                log.debug("State:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("state"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Status:");
            }
            System.out.println(statusInfo.getChildContent("status"));
            if (log.isDebugEnabled()) {
                log.debug("Transfer progress:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("transfer-progress"));
            }
            if (log.isDebugEnabled()) {
                log.debug("contents:");
            }
            if (log.isDebugEnabled()) {
                log.debug(statusInfo.getChildContent("contents"));
            }
            if (log.isDebugEnabled()) {
                log.debug("------------------------------------");
            }
        }
    }

    /**
     * Queries one volume's SnapMirror role and transfer flags and copies the reply's text for each
     * flag into a SnapMirrorVolumeStatus. The flags are not converted to booleans here, so the DTO
     * holds whatever text the API returned for each one.
     */
    public static SnapMirrorVolumeStatus getSnapmirrorVolumeStatus(String clusterOrVserver, String user, String passwd,
            String volume, String vServerName) throws Exception {

        // The connection comes from NetAppUtility and is then scoped to vServerName, so the volume
        // name is resolved within that vserver.
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        server.setVserver(vServerName);

        // Invoke the snapmirror-get-volume-status
        NaElement xi = new NaElement("snapmirror-get-volume-status");
        xi.addNewChild("volume", volume);

        NaElement xo = server.invokeElem(xi);
        // Collect the data from the called API
        SnapMirrorVolumeStatus snapStatus = new SnapMirrorVolumeStatus();
        // The name is taken from the argument rather than the reply, so it always matches what the
        // caller asked for.
        snapStatus.setName(volume);
        snapStatus.setIsDestination(xo.getChildContent("is-destination"));
        snapStatus.setIsSource(xo.getChildContent("is-source"));
        snapStatus.setIsTransferBroken(xo.getChildContent("is-transfer-broken"));
        snapStatus.setIsTransferInProgress(xo.getChildContent("is-transfer-in-progress"));

        if (log.isDebugEnabled()) {
            log.debug("----------------Snap MirrorVolume Info--------------------");
        }
        if (log.isDebugEnabled()) {
            log.debug("Is source: ");
        }
        if (log.isDebugEnabled()) {
            log.debug(xo.getChildContent("is-source"));
        }

        if (log.isDebugEnabled()) {
            log.debug("Is destination: ");
        }
        if (log.isDebugEnabled()) {
            log.debug(xo.getChildContent("is-destination"));
        }

        if (log.isDebugEnabled()) {
            log.debug("Is transfer broken: ");
        }
        if (log.isDebugEnabled()) {
            log.debug(xo.getChildContent("is-transfer-broken"));
        }

        if (log.isDebugEnabled()) {
            log.debug("Is transfer in progress: ");
        }
        if (log.isDebugEnabled()) {
            log.debug(xo.getChildContent("is-transfer-in-progress"));
        }

        if (log.isDebugEnabled()) {
            log.debug("------------------------------------");
        }

        return snapStatus;
    }

    /**
     * Creates a relationship between two vserver:volume locations and waits for it to be listed.
     * It then initializes the baseline transfer and waits for the snapmirrored state. Both
     * locations are split on ':' and both halves are read, so they are expected as vserver:volume.
     * profileDetails is read unconditionally for the schedule and policy. The result is null when
     * the relationship never appears within the retries.
     */
    public static SnapMirrorDestination snapMirrorCreate(String clusterOrVserver, String user, String passwd,
            String sourceLocation, String sourceSnapShot, String destLocation, String destSnapShot,
            String relationshipType, String maxTransferRate, Map<String, String> profileDetails) throws Exception {

        SnapMirrorDestination snapMirrorDestination = null;

        try{
        // Unlike the other methods, this connection is built directly from the API version
        // constants with admin credentials, and no vserver is ever set on it.
        NaServer server = new NaServer(clusterOrVserver, StorageServerConstants.API_MAJOR_VERSION, StorageServerConstants.API_MINOR_VERSION);

        server.setAdminUser(user, passwd);

        NaElement in = new NaElement("snapmirror-create");

        // add the child to the parent
        in.addNewChild("destination-location", destLocation);
        in.addNewChild("source-location", sourceLocation);

        // relationship-type is optional; a blank or null value leaves the child out of the
        // request.
        if (StringUtils.isNotBlank(relationshipType)) {
            in.addNewChild("relationship-type", relationshipType);
        }
        String jobSchedule = "";
        // Only data_protection, in any case, selects the mirror keys; any other value, including
        // null, selects the remote ones. Example: DATA_PROTECTION reads MirrorSchedulePolicy,
        // while vault reads RemoteSchedulePolicy.
        if (StringUtils.equalsIgnoreCase(relationshipType, "data_protection"))
            jobSchedule = profileDetails.get("MirrorSchedulePolicy");
        else
            jobSchedule = profileDetails.get("RemoteSchedulePolicy");

        // A missing or blank profile entry means no schedule child is sent.
        if (StringUtils.isNotBlank(jobSchedule)) {
            in.addNewChild("schedule", jobSchedule);
        }

        String policy = "";
        // Same choice as for the schedule: data_protection reads SnapMirrorPolicyName, and
        // anything else reads RemoteBackupPolicyName. A blank result sends no policy child.
        if (StringUtils.equalsIgnoreCase(relationshipType, "data_protection"))
            policy = profileDetails.get("SnapMirrorPolicyName");
        else
            policy = profileDetails.get("RemoteBackupPolicyName");

        if (StringUtils.isNotBlank(policy)) {
            in.addNewChild("policy", policy);
        }

        // invoke
        server.invokeElem(in);

        // Creation is confirmed by polling the listing rather than by the invoke alone. The loop
        // makes up to 50 passes with a 5-second sleep each, about 250 seconds in all. The sleep
        // also runs after the successful pass, so even an immediate success costs 5 seconds.
        boolean isMirrorCreated = false;
        int retries = 0;

        do {
            try {

                // The listing is filtered by source vserver, source volume, destination vserver,
                // destination volume and relationship type, all taken from the split locations.
                // For a source of vs1:vol1 the filter gets vs1 and vol1, and only the first match
                // is kept.
                List<SnapMirrorDestination> snapMirrorDestinations = SnapMirrorUtil
                        .getSnapMirrorDestinations(clusterOrVserver, user, passwd, sourceLocation.split(":")[0],
                                sourceLocation.split(":")[1], destLocation.split(":")[0], destLocation.split(":")[1],
                                relationshipType);
                snapMirrorDestination = !snapMirrorDestinations.isEmpty() ? snapMirrorDestinations.get(0) : null;
                if (snapMirrorDestination != null) {
                    isMirrorCreated = true;
                    if (log.isDebugEnabled())
                        log.debug("Snapmirror creation successful");
                }
            } catch (Exception e) {
                // Any failure of the listing, including a location without a colon, is treated as
                // not yet created and uses up one retry instead of aborting the method.
                if (log.isDebugEnabled())
                    log.debug("Creating the snapmirror.Waiting...");
            }
            retries++;
            Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
        } while (!isMirrorCreated && retries < 50);

        // Initialize is only sent once the relationship has been listed; otherwise the destination
        // is still null and is returned as such.
        if (isMirrorCreated && snapMirrorDestination != null) {
            // initialize the snap mirror
            NaElement xi = new NaElement("snapmirror-initialize");

            // add the child to the parent
            xi.addNewChild("destination-location", destLocation);
            // The destination snapshot, source snapshot and transfer rate are all optional; blank
            // values leave their children out of the request.
            if (StringUtils.isNotBlank(destSnapShot)) {
                xi.addNewChild("destination-snapshot", destSnapShot);
            }
            if (StringUtils.isNotBlank(maxTransferRate)) {
                xi.addNewChild("max-transfer-rate", maxTransferRate);
            }
            xi.addNewChild("source-location", sourceLocation);
            if (StringUtils.isNotBlank(sourceSnapShot)) {
                xi.addNewChild("source-snapshot", sourceSnapShot);
            }

            // invoke
            server.invokeElem(xi);
            // The object returned is built fresh from the location strings, not from the listing.
            // Only the vserver, volume and type fields set below are filled from this method.
            // Every other field keeps whatever a new SnapMirrorDestination holds.
            snapMirrorDestination = new SnapMirrorDestination();
            snapMirrorDestination.setSourceVserver(sourceLocation.split(":")[0]);
            snapMirrorDestination.setSourceVolume(sourceLocation.split(":")[1]);
            snapMirrorDestination.setDestinationVserver(destLocation.split(":")[0]);
            snapMirrorDestination.setDestinationVolume(destLocation.split(":")[1]);
            // The type is rewritten into mirror/vault wording: data_protection in any case becomes
            // mirror, and everything else, including null, becomes vault.
            snapMirrorDestination.setRelationshipType(
                    StringUtils.equalsIgnoreCase(relationshipType, "data_protection") ? "mirror" : "vault");

            // Poll until the initial transfer reaches the snapmirrored state or
            // the retries run out; the snapMirrorDestination object is returned
            // either way.

            SnapMirrorDestination mirrorDestination = null;
            // The second poll has the same 50 passes of 5 seconds, but a listed relationship now
            // also needs its mirror state to equal SNAPMIRRORED before the loop stops.
            boolean isMirrorInitialized = false;
            retries = 0;

            do {
                try {

                    List<SnapMirrorDestination> snapMirrorDestinations = SnapMirrorUtil
                            .getSnapMirrorDestinations(clusterOrVserver, user, passwd, sourceLocation.split(":")[0],
                                    sourceLocation.split(":")[1], destLocation.split(":")[0], destLocation.split(":")[1],
                                    relationshipType);
                    mirrorDestination = !snapMirrorDestinations.isEmpty() ? snapMirrorDestinations.get(0) : null;
                    // A relationship that is listed but reports any other state keeps the loop
                    // running until the retries are spent.
                    if (mirrorDestination != null && SNAPMIRRORED.equals(mirrorDestination.getMirrorState())) {
                        isMirrorInitialized = true;
                        if (log.isDebugEnabled())
                            log.debug("Snapmirror initialization successful");
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled())
                        log.debug("Initializing the snapmirror.Waiting...");
                }
                retries++;
                Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
            } while (!isMirrorInitialized && retries < 50);

            if (isMirrorCreated && mirrorDestination != null) {
                if (log.isDebugEnabled())
                    log.debug("Snapmirror initialization successful");
            }

            return snapMirrorDestination;
        } else {
            // Reached only when the relationship never appeared, so snapMirrorDestination is still
            // null here.
            return snapMirrorDestination;
        }
    }catch(Exception e) {
        // An NaAPIFailedException carries the API error number. Only 17122 is tolerated, and it is
        // logged as an already snapmirrored volume. Other API errors are rethrown without logging.
        // Any other exception, including an interrupted sleep, is logged and then rethrown.
        if(e instanceof NaAPIFailedException) {
            NaAPIFailedException naException = (NaAPIFailedException) e;
            if (naException.getErrno() == 17122) {
                log.warn("Volume was already snapmirrored. Ignoring ");
            } else {
                throw e;
            }
        } else {
            log.error("Volume snapmirror failed", e);
            throw e;
        }
    }

    // Reached only after the tolerated error. It returns whatever destination was set before the
    // error, which is null if snapmirror-create itself failed.
    return snapMirrorDestination;
    }

/**
 * Lists relationships from snapmirror-get-iter for a source vserver and volume, optionally
 * narrowed by destination vserver, destination volume and relationship type. Each record maps to a
 * SnapMirrorDestination, and unlike the other listings this one includes the mirror state.
 * snapMirrorCreate depends on that mirror state for its initialization poll.
 */
public static List<SnapMirrorDestination> getSnapMirrorDestinations(String clusterOrVserver, String user,
            String passwd, String vserverName, String sourceVolume, String destvserverName, String destVolume,
            String relationshipType) throws Exception {

        List<SnapMirrorDestination> destinationsList = new ArrayList<SnapMirrorDestination>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        // When a source vserver name is given, the connection is scoped to destvserverName; a null
        // source vserver leaves the connection unscoped.
        if (vserverName != null) {
            server.setVserver(destvserverName);
        }
        // An empty tag marks the first page. The loop runs while each reply hands back a next-tag
        // and stops once the tag is null.
        String tag = "";
        while (tag != null) {
            // invoke the snapmirror-get-iter
            NaElement in = new NaElement("snapmirror-get-iter");
            // Each page holds at most 50 records, so 120 matching relationships take three
            // requests returning 50, 50 and 20.
            in.addNewChild("max-records", "50");
            // add the filter pattern
            NaElement query = new NaElement("query");
            in.addChildElem(query);
            NaElement destInfo = new NaElement("snapmirror-info");
            destInfo.addNewChild("source-volume", sourceVolume);
            destInfo.addNewChild("source-vserver", vserverName);
            if (StringUtils.isNotBlank(destVolume)) {
                destInfo.addNewChild("destination-volume", destVolume);
            }

            if (StringUtils.isNotBlank(destvserverName)) {
                destInfo.addNewChild("destination-vserver", destvserverName);
            }

            if (StringUtils.isNotBlank(relationshipType)) {
                destInfo.addNewChild("relationship-type", relationshipType);
            }
            query.addChildElem(destInfo);
            // The tag is attached only from the second request on, and it carries the previous
            // reply's next-tag.
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            // invoke
            NaElement out = server.invokeElem(in);
            // A page reporting zero records ends the listing and returns the rows gathered from
            // earlier pages.
            if (out.getChildIntValue("num-records", 0) == 0) {
                return destinationsList;
            }
            // The count logged here is for this page only, not the running total.
            if (log.isInfoEnabled()) {
                log.info(out.getChildIntValue("num-records", 0) + " Destination volume (s) found\n");
            }
            // The tag is read before this page's records are mapped, so a null tag still lets the
            // current page finish before the while loop ends.
            tag = out.getChildContent("next-tag");
            // Each child of attributes-list is one snapmirror-info record, and each becomes one
            // list entry in reply order.
            List destinationInfoList = out.getChildByName("attributes-list").getChildren();
            Iterator destinationInfoIter = destinationInfoList.iterator();
            if (log.isDebugEnabled()) {
                log.debug("-------------------------Snap mirror destinations---------------------------");
            }
            while (destinationInfoIter.hasNext()) {
                SnapMirrorDestination snapMirrorDestination = new SnapMirrorDestination();
                NaElement destinationInfo = (NaElement) destinationInfoIter.next();
                snapMirrorDestination.setDestinationLocation(destinationInfo.getChildContent("destination-location"));
                snapMirrorDestination.setDestinationVolume(destinationInfo.getChildContent("destination-volume"));
                snapMirrorDestination.setDestinationVserver(destinationInfo.getChildContent("destination-vserver"));
                snapMirrorDestination.setRelationshipId(destinationInfo.getChildContent("relationship-id"));
                snapMirrorDestination.setRelationshipStatus(destinationInfo.getChildContent("relationship-status"));
                snapMirrorDestination.setRelationshipType(destinationInfo.getChildContent("relationship-type"));
                snapMirrorDestination.setSourceLocation(destinationInfo.getChildContent("source-location"));
                // The node field is filled from "source-volume-node" and the volume field from
                // "source-volume".
                snapMirrorDestination.setSourceNode(destinationInfo.getChildContent("source-volume-node"));
                snapMirrorDestination.setSourceVolume(destinationInfo.getChildContent("source-volume"));
                snapMirrorDestination.setSourceVserver(destinationInfo.getChildContent("source-vserver"));
                snapMirrorDestination.setMirrorState(destinationInfo.getChildContent("mirror-state"));

                if (log.isDebugEnabled()) {
                    log.debug("Destination Location : " + destinationInfo.getChildContent("destination-location"));
                }

                destinationsList.add(snapMirrorDestination);
            }
        }

        return destinationsList;
    }

    /**
     * Sends snapmirror-off, which carries no arguments, on a connection scoped to vServerName. The
     * scope is the only thing that decides where it applies, and nothing is returned beyond what
     * invokeElem throws.
     */
    public static void snapMirrorOff(String clusterOrVserver, String user, String passwd, String vServerName)
            throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        server.setVserver(vServerName);

        // invoke the snapmirror-off
        NaElement xi = new NaElement("snapmirror-off");

        server.invokeElem(xi);
        if (log.isDebugEnabled()) {
            log.debug("Snapmirror data transfers disabled and Snapmirror scheduler turned off");
        }

    }

    /**
     * Counterpart of snapMirrorOff: it sends the argument-less snapmirror-on request with the same
     * vserver scoping and returns nothing.
     */
    public static void snapMirrorEnable(String clusterOrVserver, String user, String passwd, String vServerName)
            throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        server.setVserver(vServerName);

        // invoke the snapmirror-on
        NaElement xi = new NaElement("snapmirror-on");

        server.invokeElem(xi);
        if (log.isDebugEnabled()) {
            log.debug("Snapmirror data transfer enabled and Snapmirror scheduler turned on");
        }

    }

    /**
     * Sends snapmirror-release for the given pair of locations, passed exactly as received,
     * without setting any vserver on the connection.
     */
    public static void snapMirrorRelease(String clusterOrVserver, String user, String passwd, String sourceLocation,
            String destLocation) throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        // invoke the snapmirror-release
        NaElement xi = new NaElement("snapmirror-release");
        xi.addNewChild("destination-location", destLocation);
        xi.addNewChild("source-location", sourceLocation);

        server.invokeElem(xi);
        if (log.isDebugEnabled()) {
            log.debug("SnapMirrorUtil informed that a direct mirror is no longer going to make requests");
        }

    }

    /**
     * Breaks the relationship, mounts the destination volume at a junction path named after it,
     * and returns that volume as VServerUtil reports it, or null if the lookup finds nothing. The
     * steps run in this order on one connection, and an exception from any step stops the ones
     * after it. The password is masked in the log line.
     */
    public static Volume snapMirrorBreak(String clusterOrVserver, String user, String passwd, String vserverName,
            String sourceLocation, String destLocation) throws Exception {
        log.info("snapMirrorBreak : clusterOrVserver :" + clusterOrVserver + ", user:" + user + ", passwd :*********"
                + ", sourceLocation :" + sourceLocation + ", destLocation :" + destLocation + " vserverName :"
                + vserverName);
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        // For vs2:vol2 the connection is scoped to vs2 and the volume is vol2. With no colon,
        // vserverName is used and the whole string is the volume name. Three or more parts also
        // fall back to vserverName, with the last part as the volume.
        String destvServerAndLocation[] = destLocation.split(":");
        if (destvServerAndLocation.length == 2) {
            server.setVserver(destvServerAndLocation[0]);
        } else {
            server.setVserver(vserverName);
        }
        log.info("snapMirrorBreak : The evaluated vserver is :" + server.getVserver());

        // invoke the snapmirror-break
        NaElement xi = new NaElement("snapmirror-break");
        xi.addNewChild("destination-location", destLocation);
        xi.addNewChild("source-location", sourceLocation);

        server.invokeElem(xi);
        if (log.isDebugEnabled()) {
            log.debug("SnapMirrorUtil is broken");
        }
        // mount the volume
        NaElement in = new NaElement("volume-mount");
        // The last element is the volume in every case, so this index works for both the one-part
        // and the two-part forms.
        String destVol = destvServerAndLocation[destvServerAndLocation.length - 1];
        in.addNewChild("volume-name", destVol);
        // The junction path is the volume name under the root: vol2 is mounted at /vol2.
        in.addNewChild("junction-path", "/" + destVol);
        server.invokeElem(in);
        if (log.isDebugEnabled()) {
            log.debug("Destination volume " + destVol + " is mounted");
        }
        // The lookup uses the vserverName argument, not the vserver parsed from destLocation, and
        // keeps only the first volume returned.
        List<Volume> flexVols = VServerUtil.showVolumesPrivate(clusterOrVserver, user, passwd, vserverName, destVol);
        return !flexVols.isEmpty() ? flexVols.get(0) : null;
    }

    /**
     * Sends snapmirror-destroy for the given source and destination locations, with no vserver set
     * on the connection, and returns nothing.
     */
    public static void deleteSnapMirror(String clusterOrVserver, String user, String passwd, String VserverName,
            String sourceLocation, String destLocation) throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        // invoke the snapmirror-destroy
        NaElement xi = new NaElement("snapmirror-destroy");
        xi.addNewChild("destination-location", destLocation);
        xi.addNewChild("source-location", sourceLocation);

        server.invokeElem(xi);
        if (log.isDebugEnabled()) {
            log.debug("SnapMirrorUtil is destroyed between source volume " + sourceLocation + "and destination volume "
                    + destLocation);
        }

    }

    /**
     * Uses the same paging, filters and mapping as getSnapMirrorDestinations, but queries
     * snapmirror-get-destination-iter with snapmirror-destination-info records. The connection
     * here is scoped to the source vserver rather than the destination one. Mirror state is not
     * read, so the returned items carry none from the reply.
     */
    public static List<SnapMirrorDestination> getSnapMirrorDestinationItems(String clusterOrVserver, String user,
            String passwd, String vserverName, String sourceVolume, String destvserverName, String destVolume,
            String relationshipType) throws Exception {

        List<SnapMirrorDestination> destinationsList = new ArrayList<SnapMirrorDestination>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        if (vserverName != null) {
            server.setVserver(vserverName);
        }
        String tag = "";
        while (tag != null) {
            // invoke the snapmirror-get-destination-iter
            NaElement in = new NaElement("snapmirror-get-destination-iter");
            in.addNewChild("max-records", "50");
            // add the filter pattern
            NaElement query = new NaElement("query");
            in.addChildElem(query);
            NaElement destInfo = new NaElement("snapmirror-destination-info");
            destInfo.addNewChild("source-volume", sourceVolume);
            destInfo.addNewChild("source-vserver", vserverName);
            if (StringUtils.isNotBlank(destVolume)) {
                destInfo.addNewChild("destination-volume", destVolume);
            }

            if (StringUtils.isNotBlank(destvserverName)) {
                destInfo.addNewChild("destination-vserver", destvserverName);
            }

            if (StringUtils.isNotBlank(relationshipType)) {
                destInfo.addNewChild("relationship-type", relationshipType);
            }
            query.addChildElem(destInfo);
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            // invoke
            NaElement out = server.invokeElem(in);
            // Zero records on any page, including the first, returns what earlier pages gathered,
            // which is an empty list if nothing matched.
            if (out.getChildIntValue("num-records", 0) == 0) {
                return destinationsList;
            }
            if (log.isInfoEnabled()) {
                log.info(out.getChildIntValue("num-records", 0) + " Destination volume (s) found\n");
            }
            // A null next-tag lets this page be mapped and then ends the loop; a non-null tag is
            // sent with the next request.
            tag = out.getChildContent("next-tag");
            List destinationInfoList = out.getChildByName("attributes-list").getChildren();
            Iterator destinationInfoIter = destinationInfoList.iterator();
            if (log.isDebugEnabled()) {
                log.debug("-------------------------Snap mirror destinations---------------------------");
            }

            while (destinationInfoIter.hasNext()) {
                SnapMirrorDestination snapMirrorDestination = new SnapMirrorDestination();
                NaElement destinationInfo = (NaElement) destinationInfoIter.next();
                snapMirrorDestination.setDestinationLocation(destinationInfo.getChildContent("destination-location"));
                snapMirrorDestination.setDestinationVolume(destinationInfo.getChildContent("destination-volume"));
                snapMirrorDestination.setDestinationVserver(destinationInfo.getChildContent("destination-vserver"));
                snapMirrorDestination.setRelationshipId(destinationInfo.getChildContent("relationship-id"));
                snapMirrorDestination.setRelationshipStatus(destinationInfo.getChildContent("relationship-status"));
                snapMirrorDestination.setRelationshipType(destinationInfo.getChildContent("relationship-type"));
                snapMirrorDestination.setSourceNode(destinationInfo.getChildContent("source-volume-node"));
                snapMirrorDestination.setSourceVolume(destinationInfo.getChildContent("source-volume"));
                snapMirrorDestination.setSourceLocation(destinationInfo.getChildContent("source-location"));
                snapMirrorDestination.setSourceVserver(destinationInfo.getChildContent("source-vserver"));

                if (log.isDebugEnabled()) {
                    log.debug("Destination Location : " + destinationInfo.getChildContent("destination-location"));
                }

                destinationsList.add(snapMirrorDestination);
            }
        }

        return destinationsList;

    }

    /**
     * Finds relationships whose destination is the given volume on the given vserver, paging
     * through snapmirror-get-iter 50 records at a time. Both filter values are always added to the
     * query, and the connection is scoped to that vserver when it is non-null. Unlike
     * getSnapMirrorDestinations, no relationship-type filter is applied and mirror state is not
     * copied.
     */
    public static List<SnapMirrorDestination> getSnapMirrorRelationships(String clusterOrVserver, String user,
            String passwd, String vserverName, String destinationVolume) throws Exception {

        List<SnapMirrorDestination> snapMirrorDestinations = new ArrayList<SnapMirrorDestination>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        if (vserverName != null) {
            server.setVserver(vserverName);
        }
        String tag = "";
        while (tag != null) {
            // invoke the snapmirror-get-iter
            NaElement in = new NaElement("snapmirror-get-iter");
            in.addNewChild("max-records", "50");
            // add the filter pattern
            NaElement query = new NaElement("query");
            in.addChildElem(query);
            NaElement destInfo = new NaElement("snapmirror-info");
            destInfo.addNewChild("destination-volume", destinationVolume);
            destInfo.addNewChild("destination-vserver", vserverName);
            query.addChildElem(destInfo);
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            // invoke
            NaElement out = server.invokeElem(in);
            // Zero records on any page ends the listing and returns the relationships gathered from
            // earlier pages.
            if (out.getChildIntValue("num-records", 0) == 0) {
                if (log.isInfoEnabled()) {
                    log.info("No source volume(s) information available\n");
                }
                return snapMirrorDestinations;
            }
            if (log.isInfoEnabled()) {
                log.info(out.getChildIntValue("num-records", 0) + " Source volume (s) found\n");
            }
            // The next-tag is captured before mapping, so the while condition sees it only after
            // all of this page's records are added.
            tag = out.getChildContent("next-tag");
            List destinationInfoList = out.getChildByName("attributes-list").getChildren();
            Iterator destinationInfoIter = destinationInfoList.iterator();
            if (log.isDebugEnabled()) {
                log.debug("-------------------------Snap mirror relationships---------------------------");
            }

            while (destinationInfoIter.hasNext()) {
                SnapMirrorDestination snapMirrorDestination = new SnapMirrorDestination();
                NaElement destinationInfo = (NaElement) destinationInfoIter.next();
                snapMirrorDestination.setDestinationVolume(destinationInfo.getChildContent("destination-volume"));
                snapMirrorDestination.setDestinationLocation(destinationInfo.getChildContent("destination-location"));
                snapMirrorDestination.setDestinationVserver(destinationInfo.getChildContent("destination-vserver"));
                snapMirrorDestination.setRelationshipId(destinationInfo.getChildContent("relationship-id"));
                snapMirrorDestination.setRelationshipStatus(destinationInfo.getChildContent("relationship-status"));
                snapMirrorDestination.setRelationshipType(destinationInfo.getChildContent("relationship-type"));
                snapMirrorDestination.setSourceLocation(destinationInfo.getChildContent("source-location"));
                snapMirrorDestination.setSourceNode(destinationInfo.getChildContent("source-volume-node"));
                snapMirrorDestination.setSourceVolume(destinationInfo.getChildContent("source-volume"));
                snapMirrorDestination.setSourceVserver(destinationInfo.getChildContent("source-vserver"));

                if (log.isDebugEnabled()) {
                    log.debug("Destination Location : " + destinationInfo.getChildContent("destination-location"));
                }

                snapMirrorDestinations.add(snapMirrorDestination);
            }
        }

        return snapMirrorDestinations;
    }

    /**
     * Pages through snapmirror-policy-get-iter and maps each policy record into a
     * SnapMirrorPolicy. A query is added only when both policyName and vserverName are non-blank;
     * otherwise every policy visible on the connection is listed. When the first page reports zero
     * records the method returns null rather than an empty list.
     */
    public static List<SnapMirrorPolicy> showSnapMirrorPolicies(String clusterOrVserver, String user, String passwd,
            String vserverName, String policyName) throws Exception {

        List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<SnapMirrorPolicy>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        String tag = "";
        while (tag != null) {
            // The vserver is set again on every pass, but the value never changes, so the effect
            // is the same as setting it once.
            if (vserverName != null) {
                server.setVserver(vserverName);
            }
            // invoke snapmirror-policy-get-iter
            NaElement in = new NaElement("snapmirror-policy-get-iter");

            // No max-records child is sent here, unlike the other listings, so the page size is
            // not set by this code.
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            // If only one of the two names is given, no query is sent and all policies are
            // returned. For example, policyName p1 with a null vserver lists everything.
            if (StringUtils.isNotBlank(policyName) && StringUtils.isNotBlank(vserverName)) {
                NaElement query = new NaElement("query");
                in.addChildElem(query);
                NaElement snapPolicyInfo = new NaElement("snapmirror-policy-info");
                query.addChildElem(snapPolicyInfo);
                snapPolicyInfo.addNewChild("vserver-name", vserverName);
                snapPolicyInfo.addNewChild("policy-name", policyName);
            }

            NaElement out = server.invokeElem(in);
            if (out.getChildIntValue("num-records", 0) == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("No snapmirror policy(s) information available\n");
                }
                // Returns null when there were no matches at all, and the gathered list when a
                // later page comes back empty.
                return snapmirrorPolicyList.isEmpty() ? null : snapmirrorPolicyList;
            }
            tag = out.getChildContent("next-tag");
            List policyList = out.getChildByName("attributes-list").getChildren();

            for (final Object aPolicyList : policyList) {
                NaElement policyInfo = (NaElement) aPolicyList;
                String vserver = policyInfo.getChildContent("vserver-name");
                String policyName1 = policyInfo.getChildContent("policy-name");
                String owner = policyInfo.getChildContent("owner");
                String transferPriority = policyInfo.getChildContent("transfer-priority");
                String totalRules = policyInfo.getChildContent("total-rules");

                SnapMirrorPolicy snapmirrorPolicy = new SnapMirrorPolicy();
                snapmirrorPolicy.setPolicyName(policyName1);
                snapmirrorPolicy.setvServerName(vserver);
                snapmirrorPolicy.setOwner(owner);
                snapmirrorPolicy.setTransferPriority(transferPriority);
                // total-rules goes through Integer.parseInt, so a missing or non-numeric value
                // throws NumberFormatException and aborts the whole listing.
                snapmirrorPolicy.setTotalRules(Integer.parseInt(totalRules));
                snapmirrorPolicyList.add(snapmirrorPolicy);
                if (log.isDebugEnabled()) {
                    log.debug("Policy Name          : " + policyName1);
                    log.debug("VServerName          : " + vserver);
                    log.debug("----------------------------------------------------");
                }
            }
        }

        // Reached when a reply carries no next-tag; the list holds every policy mapped from all
        // pages in reply order.
        return snapmirrorPolicyList;
    }
}
