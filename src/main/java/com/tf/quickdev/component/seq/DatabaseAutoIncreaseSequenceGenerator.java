/*
 * Hands out numbers for named sequences kept in a database table. Each table update reserves
 * poolSize numbers, so most calls are served from memory. The in-memory block for each name is a
 * SequenceInfo in sequenceInfoMap, and every method that reads or changes that map is synchronized
 * on this instance. jdbcTemplate is not autowired and must be set through its setter before use.
 */
package com.tf.quickdev.component.seq;

import com.tf.quickdev.FrameworkTableNameSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 数据库自增生成器
 * 
 */
@Component
public class DatabaseAutoIncreaseSequenceGenerator {
	
	@Autowired
	private FrameworkTableNameSet frameworkTableNameSet;
	
	private JdbcTemplate jdbcTemplate;	
	
	private Map sequenceInfoMap = new HashMap();
	
	private int poolSize = 20;
	
	
	/**
	 * A null or blank name drops all cached blocks; any other name drops only its own block. The
	 * next request then reserves a new block from the table, so the unused numbers of a dropped
	 * block are never issued.
	 */
	public synchronized void  reloadSequence(String sequenceName) {
		
		if(sequenceName == null || sequenceName.trim().equals("")) {
			sequenceInfoMap = new HashMap();
		}else {
			
			sequenceInfoMap.remove(sequenceName);
		}
	}
	
	/**
	 * startNum is stored as the current value, so the first result is startNum+1: startNum 0 with
	 * width 4 gives "0001". The result is always zero-padded, and the table is not checked when
	 * the name is already cached.
	 */
	public synchronized String  generateNextSequenceIfNotExistThenCreate(String sequenceName,int width,int startNum) {
		if(!sequenceInfoMap.containsKey(sequenceName)) {
			
			String selectStr = "select curr_sequence,sequence_width from " +
					frameworkTableNameSet.getSequenceInfonTableName() +	" where sequence_name=?";
			
			List sequenceInfoList = jdbcTemplate.queryForList(selectStr, sequenceName);
			
			if(sequenceInfoList.size() == 0) {
				String insertStr = "INSERT INTO " + frameworkTableNameSet.getSequenceInfonTableName() + "(SEQUENCE_NAME, CURR_SEQUENCE, SEQUENCE_WIDTH) VALUES(?, ?, ?)";
				
				jdbcTemplate.update(insertStr, sequenceName, startNum, width);
			}
		}
		
		
		return generateNextSequence(sequenceName,true);
	}
	
	public synchronized String  generateNextSequence(String sequenceName,boolean isFillLeftWithZero) {
		
		int nextSequence = 0;
		
		if(!sequenceInfoMap.containsKey(sequenceName)) {
			
			String selectStr = "select curr_sequence,sequence_width from " +
					                             frameworkTableNameSet.getSequenceInfonTableName() +	" where sequence_name=?";
			
			List sequenceInfoList = jdbcTemplate.queryForList(selectStr, sequenceName);
			
			// This fails when no row matches the name and when more than one row does.
			if(sequenceInfoList.size() != 1) {
				
				throw new RuntimeException("Not exist sequence's name is '" + sequenceName + "' or more than one !");
			}else {
				
				Map sequenceInfoInDbMap = (Map)sequenceInfoList.get(0);
				int tempCurrInCache = Integer.parseInt(String.valueOf(sequenceInfoInDbMap.get("curr_sequence")));
				int sequenceWidth = Integer.parseInt(String.valueOf(sequenceInfoInDbMap.get("sequence_width")));
				
				String updateStr = "update " + 
				               frameworkTableNameSet.getSequenceInfonTableName() +
						       " set curr_sequence=curr_sequence+" + poolSize + " where sequence_name=?";
				
				jdbcTemplate.update(updateStr, sequenceName);
				
				// Example with poolSize 20 and table value 100: the cache covers 100 to 120 and
				// the table moves to 120, so the next 20 calls return 101 to 120 from memory.
				SequenceInfo seqInfo = new SequenceInfo(tempCurrInCache, tempCurrInCache + poolSize, sequenceWidth);
				
				sequenceInfoMap.put(sequenceName, seqInfo);
			}
		}
		
		SequenceInfo seqInfo = (SequenceInfo)sequenceInfoMap.get(sequenceName);
		
		int maxInCache = seqInfo.getMaxInCache();
		int currInCache = seqInfo.getCurrInCache();
		int sequenceWidth = seqInfo.getSequenceWidth();
		
		// On the 21st call the current value 120 reaches the max 120. A new block is reserved from
		// the table's current value, and 121 is returned if no other instance took a block in
		// between.
		if(currInCache >= maxInCache) {
			// the next block starts where the table stands now: another instance may have taken blocks meanwhile
			currInCache = jdbcTemplate.queryForObject("select curr_sequence from " +
					frameworkTableNameSet.getSequenceInfonTableName() + " where sequence_name=?", Integer.class, sequenceName);
			
			String updateStr = "update " +
					frameworkTableNameSet.getSequenceInfonTableName() +
			       " set curr_sequence=curr_sequence+" + poolSize + " where sequence_name=?";
			
			jdbcTemplate.update(updateStr, sequenceName);
			
			seqInfo.setMaxInCache(currInCache+poolSize);
		}
		
		nextSequence = currInCache + 1;
		seqInfo.setCurrInCache(nextSequence);
		
		// A number with more digits than sequenceWidth comes back unpadded, because repeat with a
		// negative count gives an empty string.
		return isFillLeftWithZero ? (StringUtils.repeat("0",(sequenceWidth - String.valueOf(nextSequence).length())) + nextSequence) : String.valueOf(nextSequence);
	}
	
	public synchronized String  generateNextSequence(String sequenceName) {

		return generateNextSequence(sequenceName,false);
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	/**
	 * The new size applies to blocks reserved afterwards; a block already cached keeps its old
	 * limit.
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
	
	
	/**
	 * Fills the array in place with unpadded numbers. Each element is a separate synchronized
	 * call, so other threads can take numbers in between and the array may not be contiguous.
	 */
	public void fillSequence(String sequenceName,String[] detailIdArr) {
		
		for(int i=0;i<detailIdArr.length;i++) {
			detailIdArr[i] = generateNextSequence(sequenceName);
		}
	}
}
