# Chef client settings, pushed to /etc/chef/client.rb by BootstrapNode. Without an organization the
# server is addressed without /organizations (a Chef 11 style server) and has its one validator.
organization = "#ORGANIZATION#"
if organization.empty?
  chef_server_url "#CHEF_URL#"
  validation_client_name "chef-validator"
else
  chef_server_url "#CHEF_URL#/organizations/#{organization}"
  validation_client_name "#{organization}-validator"
end
validation_key "/etc/chef/validation.pem"
client_key "/etc/chef/client.pem"
trusted_certs_dir "/etc/chef/trusted_certs"
