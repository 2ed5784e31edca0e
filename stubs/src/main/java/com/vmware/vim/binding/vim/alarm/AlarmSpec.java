/* Stand-in for the virtualization API binding type alarm.AlarmSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.alarm;

public class AlarmSpec {
   public String name;
   public String systemName;
   public String description;
   public boolean enabled;
   public com.vmware.vim.binding.vim.alarm.AlarmExpression expression;
   public com.vmware.vim.binding.vim.alarm.AlarmAction action;
   public Integer actionFrequency;
   public com.vmware.vim.binding.vim.alarm.AlarmSetting setting;
   public AlarmSpec() { }
   public AlarmSpec(String name, String systemName, String description, boolean enabled, com.vmware.vim.binding.vim.alarm.AlarmExpression expression, com.vmware.vim.binding.vim.alarm.AlarmAction action, Integer actionFrequency, com.vmware.vim.binding.vim.alarm.AlarmSetting setting) { this.name = name; this.systemName = systemName; this.description = description; this.enabled = enabled; this.expression = expression; this.action = action; this.actionFrequency = actionFrequency; this.setting = setting; }
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getSystemName() { return systemName; }
   public void setSystemName(String systemName) { this.systemName = systemName; }
   public String getDescription() { return description; }
   public void setDescription(String description) { this.description = description; }
   public boolean isEnabled() { return enabled; }
   public void setEnabled(boolean enabled) { this.enabled = enabled; }
   public com.vmware.vim.binding.vim.alarm.AlarmExpression getExpression() { return expression; }
   public void setExpression(com.vmware.vim.binding.vim.alarm.AlarmExpression expression) { this.expression = expression; }
   public com.vmware.vim.binding.vim.alarm.AlarmAction getAction() { return action; }
   public void setAction(com.vmware.vim.binding.vim.alarm.AlarmAction action) { this.action = action; }
   public Integer getActionFrequency() { return actionFrequency; }
   public void setActionFrequency(Integer actionFrequency) { this.actionFrequency = actionFrequency; }
   public com.vmware.vim.binding.vim.alarm.AlarmSetting getSetting() { return setting; }
   public void setSetting(com.vmware.vim.binding.vim.alarm.AlarmSetting setting) { this.setting = setting; }
}
