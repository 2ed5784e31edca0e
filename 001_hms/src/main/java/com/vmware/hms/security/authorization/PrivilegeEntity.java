/*
 * Persists an HMS privilege as a JPA entity: a required name, an optional target and a flag
 * marking VIM privileges. It is linked many-to-many with UserEntity. removeAllUsers detaches the
 * privilege from every user on both sides of that link.
 */
package com.vmware.hms.security.authorization;

import com.vmware.hms.db.entities.BaseEntity;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

@Entity
public class PrivilegeEntity extends BaseEntity implements Serializable {

  private static final long serialVersionUID = 7772213153563680934L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private long privilegeId;
  
  /** Name of this privilege */
  @Column(nullable = false)
  private String name;
  
  /** Target of this privilege */
  private String target = null;
  
  /** Set when this privilege is a VIM privilege */
  @Column(nullable = false)
  private Boolean isVimPrivilege = Boolean.FALSE;

  /**
   * The mappedBy attribute makes UserEntity.privileges the owning side, so the join rows follow
   * that collection rather than this one.
   */
  @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE},
              mappedBy = "privileges", targetEntity = UserEntity.class)
  private Collection<UserEntity> users;

  public PrivilegeEntity() {
    // Default constructor.
  }

  public PrivilegeEntity(String name, String target, Boolean isVimPrivilege) {
    setName(name);
    setTarget(target);
    setIsVimPrivilege(isVimPrivilege);
  }

  public long getPrivilegeId() {
    return privilegeId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }
  
  public Boolean getIsVimPrivilege() {
    return isVimPrivilege;
  }
  
  public void setIsVimPrivilege(Boolean isVimPrivilege) {
    this.isVimPrivilege = isVimPrivilege;
  }

  public Collection<UserEntity> getUsers() {
    return users;
  }
  
  /**
   * Each user's privileges collection is updated first because that owning side decides the stored
   * links; clearing only this collection would leave the links in place.
   */
  public void removeAllUsers() {
    if(this.users != null) {
      for (UserEntity user : users) {
        user.getPrivileges().remove(this);
      }
      this.users.clear();
    }
  }
}
