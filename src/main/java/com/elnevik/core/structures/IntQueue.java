/*
 * Stores ints on an array-backed stack where top indexes the last pushed value and -1 marks empty.
 */
package com.elnevik.core.structures;

public class IntQueue 
{
  //*****************************************************
  // a simple non synchronized last-in-first-out queue for integers since
  // Java Lists do not support any list primitive types.
  //*****************************************************

  private int[] queue;
  private int top = -1;

  public IntQueue(int size)
  {
    queue = new int[size];
  }

  public void push(int value)
  {
    // -1 is dropped because pop and peek return it for an empty queue.
    if(value == -1)
      return;
    
    queue[++top] = value;
    
    // Growing when the last slot fills leaves room for the next push; a size-2 queue grows to 18
    // on its second push.
    if(top == queue.length-1)
      increaseSize();
  }

  public int pop()
  {
    if(top < 0)
      return -1;
    
    return queue[top--];
  }
  
  public int peek()
  {
    if(top < 0)
      return -1;
    
    return queue[top];
  }
  
  public boolean isEmpty()
  {
    if(top == -1)
      return true;
    
    return false;
  }
  
  public void empty()
  {
    top = -1;
  }

  private void increaseSize()
  {
    int[] tmp = new int[queue.length+16];
    System.arraycopy(queue, 0, tmp, 0, queue.length);
    
    queue = tmp;
  }

}
