/*
 * Producer-only Camel endpoint: the constructor builds one CfgMgmtProducer, and createProducer
 * returns that same instance on every call, so all routes using the endpoint share it. Asking for
 * a consumer throws UnsupportedOperationException.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

public class CfgMgmtEndpoint extends DefaultEndpoint {


	CfgMgmtProducer fCfgMgmtProducer;
	

    public CfgMgmtEndpoint(String uri, CfgMgmtComponent component) {
        super(uri, component);
        fCfgMgmtProducer = new CfgMgmtProducer(this);
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public Producer createProducer() throws Exception {
        return fCfgMgmtProducer;
    }

    public Consumer createConsumer(Processor processor) {
        throw new UnsupportedOperationException("Consumer not supported for CfgMgmtEndpoint !");
    }

}
