// Small replacement of the zio-kafka library for this project, handing calls on to kafka-clients.
package zio.kafka.admin.acl

// ACL types handed on to the Java Admin as they are.
type AclBinding         = org.apache.kafka.common.acl.AclBinding
type AclBindingFilter   = org.apache.kafka.common.acl.AclBindingFilter
type AclOperation       = org.apache.kafka.common.acl.AclOperation
type DescribeAclOptions = org.apache.kafka.clients.admin.DescribeAclsOptions
type CreateAclOptions   = org.apache.kafka.clients.admin.CreateAclsOptions
type DeleteAclsOptions  = org.apache.kafka.clients.admin.DeleteAclsOptions
