/*
 * Wraps an SRV record for weighted server selection: compareTo orders by SRV priority only, and
 * the running sum holds the cumulative weight that dnsSort and tryPriorityList assign and test
 * against a random draw.
 */
package com.cisco.caf.sd;

import org.xbill.DNS.SRVRecord;

public class DNSTargetRecord implements Comparable{

    private SRVRecord _srvRecord;
    private int _runningSum;

    public DNSTargetRecord(SRVRecord srvRecord){
        _srvRecord = srvRecord;
        _runningSum = 0;
    }

    public SRVRecord getSRVRecord(){
        return(_srvRecord);
    }
    public void setRunningSum(int runningSum){
        _runningSum = runningSum;
    }

    public int getRunningSum(){
        return(_runningSum);
    }

    @Override
    public int compareTo(Object o){
        DNSTargetRecord other = (DNSTargetRecord)o;
        if(this._srvRecord.getPriority() < other._srvRecord.getPriority()){
            return(-1);
        }
        else if (this._srvRecord.getPriority() > other._srvRecord.getPriority()){
            return(1);
        }
        else{
            return(0);
        }
    }
}
