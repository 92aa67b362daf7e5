/*
 * Mutable double holder whose arithmetic methods change value in place and return this, so calls
 * chain, as in a.add(b).multiply(2). copy gives a separate instance that later changes to this one
 * do not affect.
 */
package com.selverel.libs.vector;

public class DoubleValue implements VectorArithmetic<DoubleValue> , Comparable<DoubleValue>{
  public double value;


  public DoubleValue(){}

  public DoubleValue(double v){
    value = v;
  }

  public DoubleValue(DoubleValue d){
    set(d);
  }


  public DoubleValue add(DoubleValue v){
    value += v.value;
    return this;
  }


  public DoubleValue multiply(DoubleValue v){
    value *= v.value;
    return this;
  }


  public DoubleValue subtract(DoubleValue v){
    value -= v.value;
    return this;
  }


  public DoubleValue divide(DoubleValue v){
    // Division by zero yields infinity or NaN instead of throwing.
    value /= v.value;
    return this;
  }

  
  public DoubleValue copy(){
    DoubleValue ret;
    try{
      // Neither this class nor its interfaces implement Cloneable, so clone throws and the copy
      // constructor builds the result.
      ret = (DoubleValue)this.clone();
    }catch(CloneNotSupportedException e){
      ret = new DoubleValue(this);
    }
    return ret;
  }

  
  public DoubleValue set(DoubleValue d){
		value = d.value;
    return this;
	}

  
  public DoubleValue multiply(double v){
    value *= v;
    return this;
  }

  

  
  public DoubleValue divide(double v){
    value /= v;
    return this;
  }

  /**
  Convert the DoubleValue to a double, like: double d = dv.getValue();
  @return the double stored in the DoubleValue.
  */
  public double getValue(){
    return value;
  }

  public float floatValue(){
    return (float)value;
  }


  //comparable
  @Override
  public int compareTo(DoubleValue d){
    return compare(d);
  }

  public int compare(DoubleValue d){
    // Double.compare orders NaN above every number and -0.0 below 0.0.
    return Double.compare(value, d.value);
  }


  
}
