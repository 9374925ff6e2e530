package com.cisco.caf.sd;

import org.xbill.DNS.SRVRecord;

public class DNSTargetRecord implements Comparable{

    private SRVRecord _svrRecord;
    private int _runningSum;

    public DNSTargetRecord(SRVRecord svrRecord){
        _svrRecord = svrRecord;
        _runningSum = 0;
    }

    public SRVRecord getSRVRecord(){
        return(_svrRecord);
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
        if(this._svrRecord.getPriority() < other._svrRecord.getPriority()){
            return(-1);
        }
        else if (this._svrRecord.getPriority() > other._svrRecord.getPriority()){
            return(1);
        }
        else{
            return(0);
        }
    }
}
