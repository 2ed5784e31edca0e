/*
 * Persists the outcome of a task that produced a group image as two strings, the group moId and
 * the image id, rather than as a reference to the image itself. setResult records both values from
 * a GroupImageEntity. getResult later looks the image up again through the injected repository and
 * converts it, so a result exists only while the group's current image still carries the recorded
 * id.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.vmomifacade.converters.hms.image.GroupImageEntityToVmodlConverter;
import com.vmware.vim.binding.hms.GroupImage;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Entity
@Configurable
public class GroupImageTaskResultEntity extends HmsTaskResultEntity {
   @Column(nullable = true)
   private String groupMoId;
   @Column(nullable = true)
   private String groupImageId;
   @Autowired
   @Transient
   private GroupImageRepository groupImageRepository;

   @Override
   public GroupImage getResult() {
      return GroupImageEntityToVmodlConverter.toVmodl(getGroupImageEntity());
   }

   private GroupImageEntity getGroupImageEntity() throws HmsTaskResultEntity.ResultNotAvailableException {
      GroupImageEntity groupImageEntity = groupImageRepository.findByGroupMoId(groupMoId);
      // The group may have a newer image by now. For example, if the recorded id is "a" but the
      // repository returns image "b" for the group, this counts as no result, the same as a
      // missing image.
      if(groupImageEntity == null || !groupImageEntity.getId().equals(groupImageId)) {
         throw new HmsTaskResultEntity.ResultNotAvailableException();
      }
      return groupImageEntity;
   }

   public void setResult(GroupImageEntity result) {
      assert result  != null;
      assert result.getId() != null;
      assert result.getHmsGroupMoId() != null;

      this.groupMoId = result.getHmsGroupMoId();
      this.groupImageId = result.getId();
   }

   public String getGroupMoId() {
      return this.groupMoId;
   }

   public String getGroupImageId() {
      return this.groupImageId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(280);
      sb.append("(");
      sb.append("groupImageId = " + this.groupImageId);
      sb.append(", ").append("groupMoId = " + this.groupMoId);
      sb.append(")");
      return sb.toString();
   }
}
