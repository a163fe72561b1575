/*
 * Stand-in for the AWSConfigurationProvider script include that the agent's instance supplies:
 * builds the AWS SDK v1 client for parameters.Service from the credentials, region and, when
 * given, the Endpoint (the AWS stand-in on this machine).
 */
(function () {
    var auth = Packages.com.amazonaws.auth;
    var client = Packages.com.amazonaws.client.builder;
    var credentials = parameters.SessionToken
        ? new auth.BasicSessionCredentials(parameters.Identity, parameters.Credentials, parameters.SessionToken)
        : new auth.BasicAWSCredentials(parameters.Identity, parameters.Credentials);
    var region = parameters.Location || "us-east-1";
    var builders = {
        ec2: Packages.com.amazonaws.services.ec2.AmazonEC2ClientBuilder,
        s3: Packages.com.amazonaws.services.s3.AmazonS3ClientBuilder,
        elasticloadbalancing: Packages.com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClientBuilder,
        iam: Packages.com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder
    };
    if (parameters.Service == "autoscaling") {
        // The caller sets the region on this client afterwards, which a builder-made client refuses.
        var endpoint = parameters.Endpoint;
        var autoScaling = new JavaAdapter(Packages.com.amazonaws.services.autoscaling.AmazonAutoScalingClient, {
            setRegion: function (r) {
                if (!endpoint) {
                    this.super$setRegion(r);
                }
            }
        }, new auth.AWSStaticCredentialsProvider(credentials));
        autoScaling.setEndpoint(endpoint || ("https://autoscaling." + region + ".amazonaws.com"));
        return autoScaling;
    }
    var builder = builders[parameters.Service].standard()
        .withCredentials(new auth.AWSStaticCredentialsProvider(credentials));
    if (parameters.Endpoint) {
        builder = builder.withEndpointConfiguration(new client.AwsClientBuilder.EndpointConfiguration(parameters.Endpoint, region));
        if (parameters.Service == "s3") {
            builder = builder.withPathStyleAccessEnabled(true);
        }
    } else {
        builder = builder.withRegion(region);
    }
    return builder.build();
})();
