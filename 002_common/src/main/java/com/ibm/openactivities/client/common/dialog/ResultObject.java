/*
 * Entry stored under a map key in a dialog's result map. The base versions accept any input,
 * return null as the object result and ignore defaults, so subclasses override them for real
 * fields. _result holds a value set separately through setResult.
 */
package com.ibm.openactivities.client.common.dialog;

public class ResultObject
{
   Object   _result;
   public String _mapKey;
   
   
   public ResultObject(String mapKey){
      _mapKey=mapKey;
   }
   
   public ResultObject(String mapKey, Object res){
      _mapKey=mapKey;
      _result=res;
   }
   
   public boolean validateResult(){
      return true;
   }
   
   public Object getObjectResult(){
      return null;
   }
   
   public void setResult(Object o){
      _result=o;
   }
   
   public Object getResult(){
      return _result;
   }
   
   public String getMapKey(){
      return _mapKey;
   }
   
   public void setMapKey(String mapKey){
      _mapKey=mapKey;
   }
   public void setDefaultValue(Object obj){
   }
}
