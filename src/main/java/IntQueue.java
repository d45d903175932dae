/**
 * A fixed 256-slot ring buffer of ints. push stores at head and advances it, hasPending wraps head
 * into 0 to 255 and compares it with tail, and pop reads at tail and advances it. When head equals
 * tail, pop sleeps 100 ms and returns 0.
 */
public final class IntQueue{
    
    public  int[] buffer;
    // head is the write index, tail is the read index
    public  int head = 0,tail = 0;
    public IntQueue(){
        buffer = new int[256];
    }
    
    public final boolean hasPending(){
        head = head & 0xff;
        return head != tail;
    }
    
    public final void push(int num){
        int slot = head++ & 0xff;
        buffer[slot] = num;
    }
    public final int pop(){
        if(head == tail){
            try{
                Thread.sleep(100);
            }
            catch(InterruptedException e){
            }
            return 0;
        }
        int num = buffer[tail];
        tail++;
        tail = tail & 0xff;
        return num;
    }
}
