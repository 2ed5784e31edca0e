/* Stand-in for the virtualization API binding type vm.guest.ProcessManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.vm.guest;

/**
 * The vSphere API's guest process manager also has terminateProcess and readEnvironmentVariable;
 * this stub declares only these two calls.
 */
public interface ProcessManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.vm.guest.ProcessManager.ProcessInfo[] listProcesses(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.guest.GuestAuthentication auth, long[] pids);
   long startProgram(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.guest.GuestAuthentication auth, com.vmware.vim.binding.vim.vm.guest.ProcessManager.ProgramSpec spec);

   /**
    * The vSphere API's process info also has name, owner, cmdLine, startTime and endTime; here
    * only pid and exitCode.
    */
   public static class ProcessInfo {
      public long pid;
      public Integer exitCode;
      public long getPid() { return pid; }
      public void setPid(long pid) { this.pid = pid; }
      public Integer getExitCode() { return exitCode; }
      public void setExitCode(Integer exitCode) { this.exitCode = exitCode; }
   }

   public static class ProgramSpec {
      public String programPath;
      public String arguments;
      public String workingDirectory;
      public String[] envVariables;
      public ProgramSpec() { }
      public ProgramSpec(String programPath, String arguments, String workingDirectory, String[] envVariables) { this.programPath = programPath; this.arguments = arguments; this.workingDirectory = workingDirectory; this.envVariables = envVariables; }
      public String getProgramPath() { return programPath; }
      public void setProgramPath(String programPath) { this.programPath = programPath; }
      public String getArguments() { return arguments; }
      public void setArguments(String arguments) { this.arguments = arguments; }
      public String getWorkingDirectory() { return workingDirectory; }
      public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
      public String[] getEnvVariables() { return envVariables; }
      public void setEnvVariables(String[] envVariables) { this.envVariables = envVariables; }
   }
}
