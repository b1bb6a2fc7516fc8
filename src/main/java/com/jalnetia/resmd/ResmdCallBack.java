package com.jalnetia.resmd;

/**
 * Interface used by a class to setup a ResmdCallBack.  
 */
public interface ResmdCallBack<T>
{
    /**
     * Implementation of this method represents the callback
     */
    void execute(T input);
}
