/*
 * Wires an array of GPUImage filters into one GPUImageFilterGroup as a chain, putting a new plain
 * GPUImageFilter after each non-null filter as its end point. Each filter takes slot 0 from the
 * previous end point and is also targeted on slot -1 by the preceding filter, or by the initial
 * start filter for the first one. When both a killa and a mix filter are given, the first
 * PrimaryMixInputFilter links them into the chain. Mix-input filters then receive the mix output
 * on slot 2. Null entries are skipped.
 */
package com.selverel.libs.gpuimagemakeup.util;

import com.selverel.libs.gpuimagemakeup.chain.ChainedFilter;
import com.selverel.libs.gpuimagemakeup.chain.ChainedFilterGroup;
import com.selverel.libs.gpuimagemakeup.filters.ExtraMixInputFilter;
import com.selverel.MFELiveMakeup.Filters.GPUImageLashes;
import com.selverel.libs.gpuimagemakeup.filters.MixInputFilter;
import com.selverel.libs.gpuimagemakeup.filters.PrimaryMixInputFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FilterChain2 {

    private GPUImageFilter[] filters;
    private GPUImageFilterGroup filterGroup;
    
    public FilterChain2(GPUImageFilter[] filters, GPUImageFilter killaFilter, GPUImageFilter mixFilter) {
        this.filters = filters;
        
        filterGroup = new GPUImageFilterGroup();
        
        GPUImageFilter startPoint = new GPUImageFilter();
        GPUImageFilter currentEndPoint = new GPUImageFilter();
        
        // The first end point is fed directly by the start filter, so an array with no non-null
        // filters still gives a group of two plain filters.
        startPoint.addTarget(currentEndPoint, 0);
        
        filterGroup.addFilter(startPoint);
        filterGroup.addFilter(currentEndPoint);
        
        GPUImageFilter previousFilter = currentEndPoint;
        
        for (int i = 0; i < filters.length; ++i) {
            GPUImageFilter filter = filters[i];
            
            if (filter != null) {
                startPoint.addTarget(filter, -1);
                previousFilter.addTarget(filter, 0);
                
                // killa and mix are added to the group only in the PrimaryMixInputFilter branch;
                // the other two branches only connect the mix output to slot 2.
                if (killaFilter != null && mixFilter != null) {
                    if (filter instanceof PrimaryMixInputFilter) {
                        previousFilter.addTarget(killaFilter, 0);
                        killaFilter.addTarget(mixFilter, 0);
                        mixFilter.addTarget(filter, 2);
                        
                        filterGroup.addFilter(killaFilter);
                        filterGroup.addFilter(mixFilter);
                    } else if (filter instanceof MixInputFilter) {
                        mixFilter.addTarget(filter, 2);
                    } else if (filter instanceof ExtraMixInputFilter) {
                        mixFilter.addTarget(filter, 2);
                    }
                }
                
                currentEndPoint = new GPUImageFilter();              
                filter.addTarget(currentEndPoint, 0);
                
                filterGroup.addFilter(filter);
                filterGroup.addFilter(currentEndPoint);
                
                // previousFilter still holds the previous end point here
                previousFilter.addTarget(currentEndPoint, -1);
                
                // Only these three types are given their end point through setNextFilter.
                if (filter instanceof ChainedFilter) {
                    ((ChainedFilter) filter).setNextFilter(currentEndPoint);
                } else if (filter instanceof ChainedFilterGroup) {
                    ((ChainedFilterGroup) filter).setNextFilter(currentEndPoint);
                } else if (filter instanceof GPUImageLashes) {
                    ((GPUImageLashes) filter).setNextFilter(currentEndPoint);
                }
                
                // The next non-null filter links from this end point on slot 0 and from this
                // filter on slot -1.
                previousFilter = currentEndPoint;
                startPoint = filter;
            }
        }
    }

    /**
     * Get Filter Group
     */
    public GPUImageFilterGroup getFilterGroup() {
        return filterGroup;
    }
    
    /**
     * Get Filters.
     */
    public GPUImageFilter[] getFilters() {
        return filters;
    }
    
    /**
     * Destroy the instance
     */
    public void destroy() {
        // Destroys the group and drops both references, after which both getters return null.
        filters = null;
        
        if (filterGroup != null) {
            filterGroup.destroy();
            filterGroup = null;
        }
    }
}
