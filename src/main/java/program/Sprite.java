/*
 * Manages a fixed pool of sprites and the placed objects, called nodes, that they are bound to.
 * Pooled sprites sit either on a free list or on an active list kept sorted by draw bucket, and
 * buckets[] points at each bucket's first member. Nodes are read from a stream, then linkNodes
 * chains them all into a free-node list. getSprite, attach and the spawn methods take nodes off
 * that list and bind sprites to them, while detach and recycle hand them back. move steps a sprite
 * in 8.8 fixed point and clips it against tiles and other active sprites, and the draw methods
 * render overlays.
 */
package program;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite extends Drawable
{
	/**
	 * Four bytes per type id: [0] is the frame type index into GameLoader.sheets, [1] the default
	 * frame and [2] the draw bucket.
	 */
	private static byte[] frameTable;

	/**
	 * Indexed by slot number; node word [0] holds the slot of the sprite bound to that node, or
	 * -1.
	 */
	private static Sprite[] slots;

	/**
	 * First sprite of the active list, ordered by ascending bucket; collision scans in move start
	 * here.
	 */
	static Sprite head;

	/**
	 * Start of the pool's free list: acquire pops from it and recycle pushes onto it.
	 */
	private static Sprite freeHead;

	private static Sprite tail;

	/**
	 * For each bucket, the first active sprite in it, or null when that bucket is empty.
	 */
	private static Sprite[] buckets;

	private static int bucketCount;

	private static int activeCount;

	private static short[][] nodes;

	private static int nodeCount;

	/**
	 * Head of the doubly linked list of unbound nodes, chained through words [1] (previous) and
	 * [2] (next); -1 when empty.
	 */
	private static int freeNode;

	private Sprite prev;

	Sprite next;

	/**
	 * Stays -1 for sprites made by create, which have no node.
	 */
	int nodeIndex;

	private int bucket;

	private int slot;

	public int typeId;

	/**
	 * create sets 3, node activation sets 0, and 4 marks sprites that recycleAll leaves active.
	 */
	int state;

	public boolean visible;

	public boolean stepping;

	public boolean relocate;

	public boolean solid;

	public boolean paused;

	public boolean slidingX;

	public boolean slidingY;

	public boolean animated;

	public int flags;

	private short[] boxA;

	private short[] newBox;

	short[] box;

	public int collisionFlags;

	/**
	 * Per-call scratch for move: first the whole-pixel step, then the clipped step in fixed point.
	 */
	private int moveX;

	private int moveY;

	/**
	 * Set to 4 in the static initializer before any constructor sizes a contacts array. Contacts
	 * beyond this count still raise bit 2048 but are not stored.
	 */
	private static int maxContacts;

	private Sprite blocker;

	private Sprite[] contacts;

	private int contactCount;

	private Drawable bodyRenderer;

	boolean bodyPending;

	private boolean bodyActive;

	public static boolean bodyDrawn;

	private Drawable effectRenderer;

	boolean effectPending;

	private boolean effectActive;

	private Drawable auraRenderer;

	private boolean auraEnabled;

	private static Image[][] particleImages;

	private Particle[] particles;

	byte effectType;

	boolean effectStart;

	boolean stopped;

	public Sprite()
	{
		this.nodeIndex = -1;
		this.boxA = new short[4];
		this.newBox = new short[4];
		this.box = new short[4];
		this.contacts = new Sprite[Sprite.maxContacts];
		this.effectRenderer = new Drawable();
		this.auraEnabled = true;
		this.particles = new Particle[20];
		this.effectStart = true;
		this.stopped = false;
		this.bodyRenderer = new Drawable();
	}

	public static void loadFrameTable(DataInputStream in) throws IOException
	{
		// The count byte is read unsigned and multiplied by four, so a count of 3 allocates 12
		// bytes.
		Sprite.frameTable = new byte[(in.readByte() & 255) << 2];
		in.readFully(Sprite.frameTable);
	}

	// node layout: [0] owning slot, [1] previous free node, [2] next free node, [3..10] read from the stream
	public static void loadNodes(DataInputStream in) throws IOException
	{
		if (Sprite.nodes != null)
		{
			Sprite.nodes = null;
		}
		Sprite.nodes = new short[Sprite.nodeCount = in.readShort()][];
		for (int i = 0; i < Sprite.nodeCount; i++)
		{
			Sprite.nodes[i] = new short[11];
			// Words 0 to 2 are link words filled in by linkNodes, so only words 3 to 10 come from
			// the stream.
			for (int j = 3; j < 11; j++)
			{
				Sprite.nodes[i][j] = in.readShort();
			}
		}
	}

	/**
	 * Marks every node unbound and chains them 0, 1, ..., n-1 into the free-node list with head 0.
	 * It must run after loadNodes and needs at least one node.
	 */
	public static void linkNodes()
	{
		for (int i = 0; i < Sprite.nodeCount; i++)
		{
			Sprite.nodes[i][0] = -1;
			Sprite.nodes[i][1] = (short) (i - 1);
			Sprite.nodes[i][2] = (short) (i + 1);
		}
		Sprite.nodes[Sprite.nodeCount - 1][2] = -1;
		Sprite.freeNode = 0;
	}

	/**
	 * Walks only free nodes and binds a sprite to each one whose word [3] has bit 1024 set,
	 * raising the sprite's state to 3.
	 */
	public static void spawnSpecialNodes()
	{
		short nextNode;
		for (int i = Sprite.freeNode; i >= 0; i = nextNode)
		{
			// The next index is read first because getSprite unlinks node i from the free list.
			nextNode = Sprite.nodes[i][2];
			Sprite s;
			if ((Sprite.nodes[i][3] & 1024) != 0
					&& (s = getSprite(i)).state < 3)
			{
				s.state = 3;
			}
		}
	}

	public final boolean isFlagged()
	{
		if (this.nodeIndex < 0)
		{
			return false;
		}
		if ((Sprite.nodes[this.nodeIndex][3] & 1024) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Binds a sprite to every free node for which TileMap.overlaps(node, 7) holds. Only the
	 * binding is used; the returned sprite is dropped.
	 */
	public static void spawnMatching()
	{
		short nextNode;
		for (int i = Sprite.freeNode; i >= 0; i = nextNode)
		{
			nextNode = Sprite.nodes[i][2];
			if (TileMap.overlaps(Sprite.nodes[i], 7))
			{
				getSprite(i);
			}
		}
	}

	/**
	 * Resets the slot table, the bucket starts and the active list; addSprite then fills the pool.
	 */
	public static void initPool(int slotCount, int bucketSlots)
	{
		Sprite.slots = new Sprite[slotCount];
		Sprite.buckets = new Sprite[Sprite.bucketCount = bucketSlots];
		Sprite.activeCount = 0;
		Sprite.head = null;
		Sprite.tail = null;
	}

	/**
	 * Stores the sprite in its slot and puts it on the free list: the first one becomes freeHead,
	 * and later ones go straight after it.
	 */
	public static void addSprite(int index, Sprite sprite)
	{
		Sprite.slots[index] = sprite;
		sprite.slot = index;
		if (Sprite.freeHead == null)
		{
			Sprite.freeHead = sprite;
		}
		else
		{
			sprite.linkAfter(Sprite.freeHead);
		}
	}

	/**
	 * Returns every active sprite except those in state 4 to the free list. next is saved first
	 * because recycle clears the links.
	 */
	public static void recycleAll()
	{
		for (Sprite s = Sprite.head; s != null;)
		{
			Sprite next = s.next;
			if (s.state != 4)
			{
				s.recycle();
			}
			s = next;
		}
	}

	/**
	 * Pops the free head and counts it active. It assumes the free list is not empty, and it does
	 * not link the sprite into the active list; initFrom does that through setBucket.
	 */
	private static Sprite acquire()
	{
		Sprite s = Sprite.freeHead;
		Sprite.freeHead = Sprite.freeHead.next;
		s.unlink(false);
		++Sprite.activeCount;
		return s;
	}

	/**
	 * unlink(true) repairs head, tail and the bucket start before the sprite is pushed onto the
	 * front of the free list.
	 */
	private void recycle()
	{
		this.unlink(true);
		if (Sprite.freeHead != null)
		{
			this.linkBefore(Sprite.freeHead);
		}
		else
		{
			Sprite.freeHead = this;
		}
		--Sprite.activeCount;
	}

	/**
	 * For an id inside the node table, returns the sprite already bound or binds a newly acquired
	 * one: the node leaves the free list, word [0] takes the slot, and initFrom uses the type in
	 * word [3]'s low byte. Any other id, including -1, searches the active list by nodeIndex, so
	 * getSprite(-1) yields the first node-less sprite or null.
	 */
	public static Sprite getSprite(int nodeId)
	{
		Sprite sprite;
		if (nodeId >= 0 && nodeId < Sprite.nodes.length)
		{
			short[] n;
			int prevIndex;
			short nextIndex;
			// prevIndex first holds word [0], the bound slot, and is reused below as the previous
			// free node.
			if ((prevIndex = (n = Sprite.nodes[nodeId])[0]) >= 0)
			{
				sprite = Sprite.slots[prevIndex];
			}
			else
			{
				prevIndex = n[1];
				nextIndex = n[2];
				if (prevIndex >= 0)
				{
					Sprite.nodes[prevIndex][2] = nextIndex;
				}
				else
				{
					Sprite.freeNode = nextIndex;
				}
				if (nextIndex >= 0)
				{
					Sprite.nodes[nextIndex][1] = (short) prevIndex;
				}
				sprite = acquire();
				n[0] = (short) sprite.slot;
				sprite.initFrom(Sprite.nodes[nodeId][3] & 255, nodeId);
				sprite.state = 0;
				sprite.onActivate();
				// Sprites with relocate set are moved into pixelY order within their bucket.
				if (sprite.relocate)
				{
					sprite.reorder();
				}
			}
		}
		else
		{
			for (sprite = Sprite.head; sprite != null
					&& sprite.nodeIndex != nodeId; sprite = sprite.next)
			{
			}
		}
		return sprite;
	}

	/**
	 * Binds this sprite to the first node of its typeId, free or not. A different sprite holding
	 * that node is detached first, which pushes the node onto the free list so it can be spliced
	 * out below. Returns false when no node has that type.
	 */
	public final boolean attach()
	{
		int id;
		if ((id = findNode(this.typeId, -1, false)) != -1)
		{
			short[] n;
			short prevIndex;
			if ((prevIndex = (n = Sprite.nodes[id])[0]) >= 0
					&& prevIndex != this.slot)
			{
				Sprite.slots[prevIndex].detach(false);
			}
			prevIndex = n[1];
			short nextIndex = n[2];
			if (prevIndex >= 0)
			{
				Sprite.nodes[prevIndex][2] = nextIndex;
			}
			else
			{
				Sprite.freeNode = nextIndex;
			}
			if (nextIndex >= 0)
			{
				Sprite.nodes[nextIndex][1] = prevIndex;
			}
			n[0] = (short) this.slot;
			this.nodeIndex = id;
			return true;
		}
		return false;
	}

	/**
	 * Prefers an active type-164 sprite whose extra equals nodeId, or any such sprite when nodeId
	 * is -1. Otherwise it binds one to a free type-164 node whose word [4] matches, and returns
	 * null when neither exists.
	 */
	public static Sprite findOrCreate(int nodeType, int nodeId)
	{
		for (Sprite s = Sprite.head; s != null; s = s.next)
		{
			if (s.typeId == 164)
				if (nodeId == -1 || s.extra == nodeId)
				{
					return s;
				}
		}
		int id;
		if ((id = findNode(164, nodeId, true)) >= 0)
		{
			return getSprite(id);
		}
		return null;
	}

	/**
	 * Linear scan for the first node whose type byte matches and, unless id is -1, whose word [4]
	 * equals id. With checkFree, a match counts only if it is on the free list; otherwise the scan
	 * goes on to later matches.
	 */
	private static int findNode(int type, int id, boolean checkFree)
	{
		for (int i = 0; i < Sprite.nodeCount; i++)
		{
			if (type == (Sprite.nodes[i][3] & 255)
					&& (id == -1 || id == Sprite.nodes[i][4]))
			{
				if (checkFree)
				{
					int node = Sprite.freeNode;
					boolean found = false;
					while (node >= 0)
					{
						if (node == i)
						{
							found = true;
							break;
						}
						node = Sprite.nodes[node][2];
					}
					if (found)
					{
						return i;
					}
				}
				else
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The sprite has no node, starts in state 3 and is visible. A frame of -1 keeps the type's
	 * default frame.
	 */
	public static Sprite create(int typeId, int frame, int x, int y)
	{
		Sprite s;
		(s = acquire()).setPosition(x, y, false);
		s.initFrom(typeId, -1);
		s.state = 3;
		s.onActivate();
		if (frame != -1)
		{
			s.setFrame(frame, 15);
		}
		if (s.relocate)
		{
			s.reorder();
		}
		return s;
	}

	/**
	 * Like create, but state 4 keeps it through recycleAll, and it starts neither stepping nor
	 * visible.
	 */
	public static Sprite createPersistent(int typeId, int frame, int x,
			int y)
	{
		Sprite s;
		(s = create(typeId, frame, x, y)).state = 4;
		s.stepping = false;
		s.visible = false;
		return s;
	}

	public static int getFrameType(int typeId)
	{
		// Byte 0 of the type's four-byte entry, read unsigned.
		return Sprite.frameTable[typeId << 2] & 255;
	}

	/**
	 * Recycles the sprite and returns its former next so a caller can keep walking the active
	 * list. The node is unbound. With transfer false it is also pushed onto the front of the
	 * free-node list; with transfer true it stays off that list.
	 */
	public final Sprite detach(boolean transfer)
	{
		// Read before recycle, which clears the links.
		Sprite next = this.next;
		this.recycle();
		if (this.nodeIndex >= 0)
		{
			short[] n;
			if ((n = Sprite.nodes[this.nodeIndex]) != null)
			{
				n[0] = -1;
				if (!transfer)
				{
					if (Sprite.freeNode >= 0)
					{
						Sprite.nodes[Sprite.freeNode][1] = (short) this.nodeIndex;
					}
					n[1] = -1;
					n[2] = (short) Sprite.freeNode;
					Sprite.freeNode = this.nodeIndex;
				}
			}
		}
		this.state = 0;
		return next;
	}

	private void initFrom(int typeId, int nodeIndex)
	{
		this.nodeIndex = nodeIndex;
		this.typeId = typeId;
		int base = typeId << 2;
		// Entry byte 2 gives the bucket. setBucket also links the newly acquired sprite into the
		// active list.
		this.setBucket(Sprite.frameTable[base + 2] & 255);
		this.setSequence(GameLoader.sheets[Sprite.frameTable[base] & 255]);
		if (nodeIndex >= 0)
		{
			// Node word [3] holds the type in its low byte, 256 for locked, 1024 for special and
			// 2048 for visible. Word [4] is the frame, [5..6] the position and [7..10] the box.
			this.locked = ((Sprite.nodes[nodeIndex][3] & 256) != 0);
			this.visible = ((Sprite.nodes[nodeIndex][3] & 2048) != 0);
			this.setPosition(Sprite.nodes[nodeIndex][5],
					Sprite.nodes[nodeIndex][6], false);
			this.setFrame(Sprite.nodes[nodeIndex][4], 15);
			System.arraycopy(Sprite.nodes[nodeIndex], 7, this.box, 0, 4);
		}
		else
		{
			// Node-less sprites start unlocked and visible, at the default frame from entry byte
			// 1.
			this.locked = false;
			this.visible = true;
			this.setFrame(Sprite.frameTable[base + 1] & 255, 15);
		}
		this.stepping = true;
	}

	public final void setBox(int left, int top, int right, int bottom)
	{
		this.box[0] = (short) left;
		this.box[1] = (short) top;
		this.box[2] = (short) right;
		this.box[3] = (short) bottom;
	}

	public final void setPending()
	{
		this.state = 3;
	}

	public final void makePersistent()
	{
		this.state = 4;
	}

	/**
	 * Node-bound sprites get state 0 and node-less ones state 1 through setVisibleNow; both stop
	 * stepping.
	 */
	public final void setVisible(boolean visible)
	{
		if (this.nodeIndex < 0)
		{
			this.setVisibleNow(visible);
		}
		else
		{
			this.visible = visible;
			this.stepping = false;
			this.state = 0;
		}
	}

	public final void setVisibleNow(boolean visible)
	{
		this.visible = visible;
		this.stepping = false;
		this.state = 1;
	}

	/**
	 * Inserts this ahead of sprite and takes over head or freeHead when sprite held that role.
	 * Bucket starts are left to the caller.
	 */
	private void linkBefore(Sprite sprite)
	{
		this.next = sprite;
		this.prev = sprite.prev;
		if (sprite.prev != null)
		{
			sprite.prev.next = this;
		}
		sprite.prev = this;
		if (sprite == Sprite.head)
		{
			Sprite.head = this;
		}
		if (sprite == Sprite.freeHead)
		{
			Sprite.freeHead = this;
		}
	}

	private void linkAfter(Sprite sprite)
	{
		this.next = sprite.next;
		this.prev = sprite;
		if (sprite.next != null)
		{
			sprite.next.prev = this;
		}
		sprite.next = this;
		if (sprite == Sprite.tail)
		{
			Sprite.tail = this;
		}
	}

	/**
	 * With inActiveList, also repairs head, tail and the bucket start. A bucket's first sprite
	 * passes that role to its successor only if the successor is in the same bucket; otherwise the
	 * bucket becomes empty.
	 */
	private void unlink(boolean inActiveList)
	{
		if (inActiveList)
		{
			if (this == Sprite.head)
			{
				Sprite.head = this.next;
			}
			if (this == Sprite.tail)
			{
				Sprite.tail = this.prev;
			}
			if (Sprite.buckets[this.bucket] == this)
			{
				Sprite.buckets[this.bucket] = ((this.next != null
						&& this.next.bucket == this.bucket) ? this.next
								: null);
			}
		}
		if (this.prev != null)
		{
			this.prev.next = this.next;
		}
		if (this.next != null)
		{
			this.next.prev = this.prev;
		}
		this.prev = (this.next = null);
	}

	/**
	 * Out-of-range values fall back to bucket 0. The sprite is re-inserted so buckets stay
	 * ascending: after the tail when the tail's bucket is lower or equal, before the head when the
	 * head's bucket is higher or equal, else before the first sprite of its own bucket or of the
	 * next non-empty higher one. For example, with a head in bucket 0, a tail in bucket 2 and
	 * bucket 1 empty, a bucket-1 sprite goes before bucket 2's first.
	 */
	public final void setBucket(int value)
	{
		if (value >= Sprite.bucketCount)
		{
			this.bucket = 0;
		}
		else
		{
			this.bucket = value;
		}
		if (Sprite.activeCount > 1)
		{
			this.unlink(true);
			if (Sprite.tail.bucket < this.bucket)
			{
				this.linkAfter(Sprite.tail);
			}
			else if (Sprite.tail.bucket == this.bucket)
			{
				this.linkAfter(Sprite.tail);
				// Appended behind a sprite of the same bucket, so it is not that bucket's first
				// and buckets stays unchanged.
				return;
			}
			else if (Sprite.head.bucket >= this.bucket)
			{
				this.linkBefore(Sprite.head);
			}
			else
			{
				Sprite s;
				if ((s = Sprite.buckets[this.bucket]) == null)
				{
					for (int i = this.bucket + 1; i < Sprite.bucketCount
							&& (s = Sprite.buckets[i]) == null; ++i)
					{
					}
				}
				this.linkBefore(s);
			}
		}
		else
		{
			// With at most one active sprite, this one forms the whole list.
			Sprite.tail = (Sprite.head = this);
		}
		Sprite.buckets[this.bucket] = this;
	}

	/**
	 * Bubbles the sprite within its bucket so pixelY rises along the list. For example, with ys
	 * 10, 30 and then this at 20, it swaps ahead of 30 and stops behind 10.
	 */
	public final void reorder()
	{
		if (this.prev != null
				&& this.pixelY < this.prev.pixelY
				&& this.prev.bucket == this.bucket)
		{
			while (true)
			{
				Sprite old = this.prev;
				this.unlink(true);
				this.linkBefore(old);
				// Having passed the bucket's first sprite, it becomes the new first, and the loop
				// stops so it never enters a lower bucket.
				if (old == Sprite.buckets[this.bucket])
				{
					Sprite.buckets[this.bucket] = this;
					break;
				}
				if (this.prev == null
						|| this.pixelY >= this.prev.pixelY)
				{
					break;
				}
			}
		}
		else
		{
			// When this was the bucket's first, unlink(true) hands that role to its successor.
			while (this.next != null
					&& this.pixelY > this.next.pixelY
					&& this.next.bucket == this.bucket)
			{
				Sprite old = this.next;
				this.unlink(true);
				this.linkAfter(old);
			}
		}
	}

	/**
	 * Steps the sprite in 8.8 fixed point, where 256 units make a pixel. Solid sprites with a
	 * non-empty hitbox push their leading edges by the whole-pixel step, clip against tiles
	 * (slidingX) and sprites (slidingY), and report blocks in collisionFlags. Other sprites of
	 * non-zero type just move by velocity, and type 0 moves and clamps to its bounds. Velocity
	 * then takes the acceleration.
	 */
	public final void move()
	{
		this.onPrepare();
		if (this.solid)
		{
			this.collisionFlags = 0;
			if (this.hitbox[0] != this.hitbox[2]
					&& this.hitbox[1] != this.hitbox[3])
			{
				// Example: a low byte of 200 plus vx 100 gives 300, so moveX is 1 pixel and 44
				// stays as the fraction.
				int xLo = (this.x & 255) + this.vx;
				int yLo = (this.y & 255) + this.vy;
				this.moveX = xLo >> 8;
				this.moveY = yLo >> 8;
				xLo &= 255;
				yLo &= 255;
				// With flag bit 1 and no vertical pixel step, the bottom edge is pushed 16 pixels
				// down and bit 1 is set. The sprite then moves that far unless a tile or sprite
				// clips it.
				if (this.moveY == 0 && (this.flags & 1) != 0)
				{
					this.collisionFlags |= 1;
					this.moveY = 16;
				}
				// Leading edges: right (2) when moving right or standing still, else left (0);
				// bottom (3) when moving down or still, else top (1).
				int axisX = (this.moveX >= 0) ? 2 : 0;
				int axisY = (this.moveY >= 0) ? 3 : 1;
				System.arraycopy(this.hitbox, 0, this.newBox, 0, 4);
				this.newBox[axisX] += this.moveX;
				this.newBox[axisY] += this.moveY;
				if (this.slidingX)
				{
					int priorFlags = this.collisionFlags;
					int block = 0;
					// Tiles are tested on one axis only: horizontal if that changed, otherwise
					// vertical, with delta then holding the vertical change.
					if (this.newBox[axisX] != this.hitbox[axisX]
							|| this.newBox[axisY] != this.hitbox[axisY])
					{
						int axis = 0;
						int delta;
						if ((delta = this.newBox[axisX]
								- this.hitbox[axisX]) == 0)
						{
							axis = (((delta = this.newBox[axisY]
									- this.hitbox[axisY]) > 0) ? 3 : 1);
						}
						else
						{
							axis = ((delta > 0) ? 2 : 0);
						}
						switch (axis)
						{
							case 0:
							{
								// Moving left into a new tile column: the column is tested at the
								// top and bottom rows for bit 8, and a hit puts the edge on the
								// blocking column's right side. Example: edge 33 with delta -3
								// gives column 1, which blocks, so newBox[0] becomes 32.
								int column = this.hitbox[0] + delta >> 4;
								if ((this.hitbox[0] >> 4) != column)
								{
									if ((this.getTileFlags(column,
											this.hitbox[1] >> 4) & 8) != 0
											|| (this.getTileFlags(column,
													this.hitbox[3] - 1
															>> 4) & 8) != 0)
									{
										block |= 8;
										this.newBox[0] = (short) (column + 1 << 4);
									}
								}
								break;
							}
							case 1:
							{
								// Moving up into a new row, tested at the left and right columns
								// for bit 16; a hit puts the top edge just below the row.
								int row = this.hitbox[1] + delta >> 4;
								if ((this.hitbox[1] >> 4) != row)
								{
									if ((this.getTileFlags(
											this.hitbox[0] >> 4, row) & 16) != 0
											|| (this.getTileFlags(
													this.hitbox[2] - 1
															>> 4,
													row) & 16) != 0)
									{
										block |= 16;
										this.newBox[1] = (short) (row + 1 << 4);
									}
								}
								break;
							}
							case 2:
							{
								// The right edge is exclusive, so its current column is (edge - 1)
								// >> 4. Example: edge 32 with delta 2 reaches column 2; if that
								// blocks, the edge stays at 32.
								int column = this.hitbox[2] + delta >> 4;
								if ((this.hitbox[2] - 1 >> 4) != column)
								{
									if ((this.getTileFlags(column,
											this.hitbox[1] >> 4) & 8) != 0
											|| (this.getTileFlags(column,
													this.hitbox[3] - 1
															>> 4) & 8) != 0)
									{
										block |= 8;
										this.newBox[2] = (short) (column << 4);
									}
								}
								break;
							}
							default:
							{
								// Moving down into a new row, the bottom edge stops at the
								// blocking row's top.
								int row = this.hitbox[3] + delta >> 4;
								if ((this.hitbox[3] - 1 >> 4) != row)
								{
									if ((this.getTileFlags(
											this.hitbox[0] >> 4, row) & 16) != 0
											|| (this.getTileFlags(
													this.hitbox[2] - 1
															>> 4,
													row) & 16) != 0)
									{
										block |= 16;
										this.newBox[3] = (short) (row << 4);
									}
								}
								break;
							}
						}
					}
					this.collisionFlags = (priorFlags | block);
				}
				if (this.slidingY)
				{
					int priorFlags = this.collisionFlags;
					int block = 0;
					this.blocker = null;
					this.contactCount = 0;
					// Remaining travel on each axis after tile clipping, shortened further by each
					// blocking sprite.
					int dX = this.newBox[axisX] - this.hitbox[axisX];
					int dY = this.newBox[axisY] - this.hitbox[axisY];
					Sprite s = Sprite.head;
					while (s != null)
					{
						short[] otherBox = s.hitbox;
						if (s != this
								&& otherBox[0] != otherBox[2] && otherBox[1] != otherBox[3]
								&& DataReader.overlapsBox(otherBox, this.newBox))
						{
							int contactFlags;
							// getContactFlags sets the response: 1024 blocks vertically, 512
							// horizontally, 2048 only records a contact, and 8192 is reported with
							// a horizontal block.
							if (((contactFlags = this.getContactFlags(s)) & 1536) != 0)
							{
								if ((contactFlags & 1024) != 0 && dY != 0)
								{
									int newD;
									// 4 - axisY is the other sprite's facing edge: its top when
									// this moves by its bottom, its bottom when this moves up. The
									// gap replaces dY only when it lies between 0 and dY, so the
									// nearest blocker wins; for example, dY 5 and gap 3 give 3.
									if ((newD = s.hitbox[4 - axisY]
											- this.hitbox[axisY]) < dY
											&& newD >= 0
											|| newD > dY && newD <= 0)
									{
										dY = newD;
										this.newBox[axisY] = (short) (this.hitbox[axisY]
												+ dY);
										block |= 1024;
										this.blocker = s;
									}
								}
								// A sprite that just blocked vertically is not used to block
								// horizontally as well.
								if (this.blocker != s && (contactFlags & 512) != 0
										&& dX != 0)
								{
									int newD;
									if ((newD = s.hitbox[2 - axisX]
											- this.hitbox[axisX]) < dX
											&& newD >= 0
											|| newD > dX && newD <= 0)
									{
										dX = newD;
										this.newBox[axisX] = (short) (this.hitbox[axisX]
												+ dX);
										block |= 512;
										if ((contactFlags & 8192) != 0)
										{
											block |= 8192;
										}
									}
								}
							}
							else if ((contactFlags & 2048) != 0)
							{
								block |= 2048;
								if (this.contactCount < Sprite.maxContacts)
								{
									this.contacts[this.contactCount++] = s;
								}
							}
						}
						s = s.next;
					}
					this.collisionFlags = (priorFlags | block);
				}
				// Steps after clipping, shifted back into fixed point.
				this.moveX = this.newBox[axisX] - this.hitbox[axisX];
				this.moveY = this.newBox[axisY] - this.hitbox[axisY];
				this.moveX <<= 8;
				this.moveY <<= 8;
				// The kept fraction is added back only on unblocked axes: 520 covers bits 8 and
				// 512 horizontally, and 1040 covers bits 16 and 1024 vertically. A blocked sprite
				// therefore rests exactly on the pixel edge.
				if ((this.collisionFlags & 520) == 0)
				{
					this.moveX += xLo;
				}
				if ((this.collisionFlags & 1040) == 0)
				{
					this.moveY += yLo;
				}
			}
			// x & -256 drops the fraction, so the target is the whole-pixel base plus the
			// fixed-point step.
			this.moveTo(this.moveX + (this.x & -256),
					this.moveY + (this.y & -256), true);
		}
		else if (this.typeId != 0)
		{
			this.moveTo(this.vx + this.x,
					this.vy + this.y, true);
		}
		else
		{
			this.x += this.vx;
			this.y += this.vy;
			if (!GameMenu.noClamp)
			{
				if (this.x < this.minX)
				{
					this.x = this.minX;
				}
				if (this.x > this.maxX)
				{
					this.x = this.maxX;
				}
				if (this.y < this.minY)
				{
					this.y = this.minY;
				}
				if (this.y > this.maxY)
				{
					this.y = this.maxY;
				}
			}
			this.pixelX = this.x >> 8;
			this.pixelY = this.y >> 8;
			this.updateHitbox();
		}
		// Acceleration changes velocity only after the move, so it first takes effect on the next
		// call.
		this.setSpeedX(this.vx + this.accelX);
		this.setSpeedY(this.vy + this.accelY);
	}

	public final boolean overlaps(short[] box)
	{
		// Tests whether the screen point, screen origin plus camera, lies inside box offset by the
		// sprite's pixel position; GameCanvas.hasFlag(63) must also hold.
		if (DataReader.containsPoint(this.pixelX + box[0], this.pixelY + box[1],
				this.pixelX + box[2], this.pixelY + box[3],
				GameCanvas.screenX + TileMap.camX,
				GameCanvas.screenY + TileMap.camY))
		{
			if (GameCanvas.hasFlag(63))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by getSprite and create after initFrom and the state are set, before any reorder.
	 */
	public abstract void onActivate();

	/**
	 * Called first in every move.
	 */
	public abstract void onPrepare();

	/**
	 * Used by the slidingX tile clipping: bit 8 blocks horizontally and bit 16 vertically.
	 */
	public abstract int getTileFlags(final int column, final int row);

	/**
	 * Called once for each other active sprite whose hitbox overlaps the proposed box.
	 */
	public abstract int getContactFlags(final Sprite other);

	/**
	 * Starts a one-shot sequence from the sheet of type id; drawBody clears bodyPending once it
	 * finishes.
	 */
	public final void playBody(int id, int sequence, boolean reverse,
			boolean loop)
	{
		this.bodyRenderer
				.setSequence(GameLoader.sheets[getFrameType(id)]);
		this.bodyRenderer.setFrame(sequence, 0);
		this.bodyRenderer.setLoop(false, 0);
		this.bodyPending = true;
		this.bodyActive = true;
	}

	public final void drawBody(Graphics g, int offsetX, int offsetY)
	{
		// Drawn at the sprite's pixel position plus the given offset, then advanced. A nonzero
		// first event sets the shared bodyDrawn flag.
		this.bodyRenderer.draw(g, this.pixelX + offsetX, this.pixelY + offsetY);
		this.bodyRenderer.update();
		this.bodyRenderer.updateHitbox();
		if (this.bodyRenderer.events[0] != 0)
		{
			Sprite.bodyDrawn = true;
		}
		if (this.bodyActive && this.bodyRenderer.finished)
		{
			this.bodyPending = false;
		}
	}

	public final void playEffect(int id, int sequence, boolean animated,
			boolean immediate)
	{
		// The sheet always comes from type 167, and drawEffect clears effectPending once the
		// sequence finishes.
		this.effectRenderer
				.setSequence(GameLoader.sheets[getFrameType(167)]);
		this.effectRenderer.setFrame(sequence, 0);
		this.effectRenderer.setLoop(false, 0);
		this.effectPending = true;
		this.effectActive = true;
	}

	private void setEffectFrame(int animType, int frame)
	{
		this.effectRenderer
		.setSequence(GameLoader.sheets[getFrameType(194)]);
		this.effectRenderer.setFrame(frame, 0);
	}

	public final void drawEffect(Graphics graphic)
	{
		if (this.effectPending)
		{
			// Drawn relative to the camera.
			this.effectRenderer.draw(graphic, this.pixelX - TileMap.camX,
					this.pixelY - TileMap.camY);
			this.effectRenderer.update();
		}
		if (this.effectActive && this.effectRenderer.finished)
		{
			this.effectPending = false;
		}
	}

	public final void drawAura(Graphics g)
	{
		if (this.auraEnabled)
		{
			// The renderer is created on first use with frame 0 of type 193's sheet. Dropping it
			// when disabled makes the next enable start again from frame 0.
			if (this.auraRenderer == null)
			{
				this.auraRenderer = new Drawable();
				this.auraRenderer
						.setSequence(GameLoader.sheets[getFrameType(193)]);
				this.auraRenderer.setFrame(0, 0);
			}
			this.auraRenderer.draw(g, this.pixelX - TileMap.camX,
					this.pixelY - TileMap.camY);
			this.auraRenderer.update();
		}
		else if (this.auraRenderer != null)
		{
			this.auraRenderer = null;
		}
	}

	public final void loadImages()
	{
		// The shared 2x4 table loads once, keyed on its first entry: row 0 from /0.png to /3.png
		// and row 1 from /10.png to /13.png. Each call still gives this sprite a fresh set of 20
		// particles.
		if (Sprite.particleImages[0][0] == null)
		{
			for (int i = 0; i < 4; ++i)
			{
				Sprite.particleImages[0][i] = GameCanvas
						.loadImageFile("/" + i + ".png");
				Sprite.particleImages[1][i] = GameCanvas
						.loadImageFile("/1" + i + ".png");
			}
		}
		for (int i = 0; i < this.particles.length; ++i)
		{
			this.particles[i] = new Particle();
		}
	}

	public final void drawParticles(Graphics g)
	{
		for (int i = 0; i < this.particles.length; ++i)
		{
			if (this.particles[i] != null)
			{
				// Because tick starts at 0, the first draw already raises phase to 1. Phase 3
				// removes the particle, so only images 1 and 2 are drawn. With interval 3, draws 1
				// to 3 use phase 1, draws 4 to 6 use phase 2, and the seventh call removes it.
				if (this.particles[i].tick++ % this.particles[i].interval == 0)
				{
					++this.particles[i].phase;
					if (this.particles[i].phase >= 3)
					{
						this.particles[i] = null;
						continue;
					}
				}
				// Anchored 5 pixels left of and 35 above the sprite's pixel position, relative to
				// the camera.
				g.drawImage(Sprite.particleImages[this.particles[i].kind][this.particles[i].phase],
						this.pixelX - 5 - TileMap.camX + this.particles[i].offsetX,
						this.pixelY - 35 - TileMap.camY + this.particles[i].offsetY,
						0);
				// distance grows by speed each draw. Offsets are recomputed after drawing, so the
				// starting offsets show only once.
				this.particles[i].distance += this.particles[i].speed;
				this.particles[i].offsetX = this.particles[i].distance
						* GameMenu.getSin(this.particles[i].angle) / 1024;
				this.particles[i].offsetY = this.particles[i].distance
						* GameMenu.getCos(this.particles[i].angle) / 1024;
			}
		}
	}

	public final void drawEffectType(Graphics g)
	{
		if (this.effectType != 0)
		{
			// The first call after effectStart only picks the frame of type 194's sheet (types 1
			// to 4 map to frames 1, 2, 0, 3) and draws nothing. Other types skip the pick but
			// still clear effectStart; later calls draw and advance.
			if (this.effectStart)
			{
				switch (this.effectType)
				{
					case 1:
					{
						setEffectFrame(194, 1);
						break;
					}

					case 2:
					{
						setEffectFrame(194, 2);
						break;
					}

					case 3:
					{
						setEffectFrame(194, 0);
						break;
					}

					case 4:
					{
						setEffectFrame(194, 3);
						break;
					}
				}
				this.effectStart = false;
			}
			else
			{
				this.effectRenderer.draw(g, this.pixelX - TileMap.camX,
						this.pixelY - TileMap.camY);
				this.effectRenderer.update();
			}
		}
	}

	static
	{
		Sprite.maxContacts = 4;
		Sprite.particleImages = new Image[2][4];
	}
}
