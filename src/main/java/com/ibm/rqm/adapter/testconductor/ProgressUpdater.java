package com.ibm.rqm.adapter.testconductor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Rewrites the whole file on each update as two lines. For example, update(50, "Running") gives
 * progress=50 and comment=Running.
 */
public class ProgressUpdater 
{
    public ProgressUpdater( String s )
    {
        m_sPath = s;
    }
    
    /** Update current build progress and optionally stage name. updates happen only 
     *  if a progress file path was given.
    *   @param nProgress: new progress percentage, or null to keep previous values 
    *   @param sStatus explanation text, or null to keep previous values
     */
    public void update(Integer nProgress, String sStatus) 
    {
        // null stands for current values
        if( nProgress == null ) 
            nProgress = m_nLastProgress;
        if( sStatus == null ) 
            sStatus = m_sLastStatus;
        // an older progress value is detected but still written
        boolean bOldProgress = (nProgress < m_nLastProgress);
        // Remembered even without a file, so later null arguments reuse them.
        m_nLastProgress = nProgress;
        m_sLastStatus = sStatus;

        if( m_sPath == null ) // no progress file, nothing to update
            return;
        
        File f = new File(m_sPath);
        // Write errors are ignored; the in-memory values are already updated.
        try ( FileWriter fw = new FileWriter(f,false); BufferedWriter out = new BufferedWriter(fw) ) {
            out.append("progress="+nProgress.toString());
            out.newLine();
            out.append("comment="  +sStatus);
            out.newLine();
        } catch (IOException e) {
        }
    }
    
    String m_sPath = null;
    private Integer m_nLastProgress = 0;
    private String m_sLastStatus = "";
}
