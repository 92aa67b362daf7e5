/*
 * Mutable long holder with the same in-place, chainable methods as DoubleValue. Scaling by a
 * double truncates the result back to a long.
 */
package com.selverel.libs.vector;

public class LongValue implements VectorArithmetic<LongValue> , Comparable<LongValue>{
  public long value;


  public LongValue(){}

  public LongValue(long v){
    value = v;
  }

  public LongValue(LongValue d){
    set(d);
  }


  public LongValue add(LongValue v){
    value += v.value;
    return this;
  }


  public LongValue multiply(LongValue v){
    value *= v.value;
    return this;
  }


  public LongValue subtract(LongValue v){
    value -= v.value;
    return this;
  }


  public LongValue divide(LongValue v){
    // Integer division truncates toward zero, so 7 / 2 gives 3, and a zero divisor throws
    // ArithmeticException.
    value /= v.value;
    return this;
  }

  
  public LongValue copy(){
    LongValue ret;
    try{
      ret = (LongValue)this.clone();
    }catch(CloneNotSupportedException e){
      ret = new LongValue(this);
    }
    return ret;
  }

  
  public LongValue set(LongValue d){
		value = d.value;
    return this;
	}

  
  public LongValue multiply(double v){
    // The compound assignment casts the double product back to long and truncates it, so 7 * 0.5 =
    // 3.5 stores 3.
    value *= v;
    return this;
  }

  

  
  public LongValue divide(double v){
    // The same truncating cast applies here, so 7 / 2.0 stores 3.
    value /= v;
    return this;
  }

  /**
  Convert the LongValue to a double, like: double d = lv.getValue();
  @return the value stored in the LongValue, as a double.
  */
  public double getValue(){
    return value;
  }

  public float floatValue(){
    return value;
  }


  //comparable
  @Override
  public int compareTo(LongValue d){
    return compare(d);
  }

  public int compare(LongValue d){
    // Both values are widened to double before they are compared.
    return Double.compare(value, d.value);
  }

  
}
