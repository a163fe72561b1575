/*
 * Stand-in for the AWSInstanceStatusCheckBase script include that the agent's instance supplies:
 * given parameters.Client (the EC2 client) and parameters.InstanceId, answers "passed" once the
 * instance's system and instance status checks have both passed, else the status found.
 */
(function () {
    var statuses = parameters.Client.describeInstanceStatus(
        new Packages.com.amazonaws.services.ec2.model.DescribeInstanceStatusRequest()
            .withInstanceIds(parameters.InstanceId)).getInstanceStatuses();
    if (statuses.isEmpty()) {
        return "pending";
    }
    var status = statuses.get(0);
    var checks = [status.getSystemStatus(), status.getInstanceStatus()];
    for (var i = 0; i < checks.length; i++) {
        var details = checks[i].getDetails();
        for (var j = 0; j < details.size(); j++) {
            if (String(details.get(j).getStatus()) != "passed") {
                return String(details.get(j).getStatus());
            }
        }
    }
    return "passed";
})();
