/**
 * Holds the position, hit box, animation cursor, health and patrol data of a game object; Enemy
 * fills and updates these fields each tick.
 */
public abstract class GameObject
{

    public int objectId;
    
    public int actionId;
    public byte state;
    
    public boolean isActive;
    
    public short posX;
    public short posY;
	
    public short hitWidth;
    public short hitHeight;
                  
    public short spanX;
    public short spanY;
    public short mirroredX;    
	/**
	 * Three horizontal hit offsets; index 2 is the box's left edge.
	 */
	public short[] hitOffsets = new short[3];
	
    public short health;
    public boolean facingLeft;
	
    public byte speed;
    
    public byte waitTicks;
	
    public byte frameCursor = 0;
    public byte frameIndex = 0;
    
    public short baseX;
	
    public short range;   
	public byte type;
}
