package com.zalderen.pmes.types.connectors;

/**
 * Mutable holder of VM specs. Unset specs stay null, and the status starts as IDLE.
 */
public class VM {

	public enum VMStatus {
		RESERVED, IDLE
	};

	private Integer cores = null;
	private Float disk = null;
	private Float memory = null;
	private String image = null;
	private String arch = null;
	private Float price = null;
	// Provider's identifier and address of the VM; null until the broker sets them.
	private String id = null;
	private String IP = null;
	/**
	 * No constructor changes status, so every new VM is IDLE until setStatus marks it RESERVED.
	 */
	private VMStatus status = VMStatus.IDLE;

	/**
	 * Constructor.
	 * 
	 * @param cores
	 * @param mem
	 * @param disk
	 * @param price
	 */
	public VM(Integer cores, Float mem, float disk, Float price) {
		// This constructor leaves arch and image null.
		setCores(cores);
		setMemory(mem);
		// disk arrives as a primitive float and is boxed here, so it is never null after
		// construction. cores, memory and price may still be null.
		setDisk(disk);
		setPrice(price);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param cores
	 * @param mem
	 * @param disk
	 * @param arch
	 * @param price
	 */
	public VM(Integer cores, Float mem, float disk, String arch, Float price) {
		// image stays null with this constructor.
		setCores(cores);
		setMemory(mem);
		setDisk(disk);
		setArch(arch);
		setPrice(price);
	}
	/**
	 * 
	 * Constructor.
	 * @param cores
	 * @param mem
	 * @param disk
	 * @param arch
	 * @param image
	 * @param price
	 */
	public VM(Integer cores, Float mem, float disk, String arch, String image, Float price) {
		setCores(cores);
		setMemory(mem);
		setDisk(disk);
		setArch(arch);
		setImage(image);
		setPrice(price);
	}

	/**
	 * Mutator
	 * 
	 * @param cores
	 */
	public void setCores(Integer cores) {
		this.cores = cores;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public Integer getCores() {
		return this.cores;
	}

	/**
	 * Mutator
	 * 
	 * @param mem
	 */
	public void setMemory(Float mem) {
		this.memory = mem;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public Float getMemory() {
		return this.memory;
	}

	/**
	 * Mutator
	 * 
	 * @param disk
	 */
	public void setDisk(Float disk) {
		this.disk = disk;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public Float getDisk() {
		return this.disk;
	}

	/**
	 * Mutator
	 * 
	 * @param image
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public String getImage() {
		return this.image;
	}

	/**
	 * Mutator
	 * 
	 * @param arch
	 */
	public void setArch(String arch) {
		this.arch = arch;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public String getArch() {
		return this.arch;
	}

	/**
	 * Mutator
	 * 
	 * @param price
	 */
	public void setPrice(Float price) {
		this.price = price;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public Float getPrice() {
		return this.price;
	}

	/**
	 * Mutator
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Mutator
	 * 
	 * @param IP
	 */
	public void setIP(String IP) {
		this.IP = IP;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public String getIP() {
		return this.IP;
	}

	/**
	 * Accessor
	 * 
	 * @return
	 */
	public VMStatus getStatus() {
		return status;
	}

	/**
	 * Mutator
	 * 
	 * @param status
	 */
	public void setStatus(VMStatus status) {
		this.status = status;
	}
}
