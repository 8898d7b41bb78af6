/*
 * Declares the global permissions of the executor service's dialogs as a tree. Three group
 * permissions hang under adminSyst or admin, and each dialog action has its own permission named
 * "dialog.executor#" plus the action code that the reader and sender dispatch on, placed under one
 * group. Because these are interface constants, getOrCreate runs when the interface is first
 * initialised, so loading it registers the whole set.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions d'exécution du service 'executor'.
 */
public interface SvcExecutor_Perms {


  /**
   * Parent of every action that changes a job or the executor's state: create, delete, force
   * execution, schedule, move and freeze.
   */
  IPermission edit_job = PermissionMgr.GLOBAL.getOrCreate("edit.job", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
  IPermission show_jobs = PermissionMgr.GLOBAL.getOrCreate("show.jobs", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
  /**
   * The only group under admin rather than adminSyst; it covers searching one's own jobs.
   */
  IPermission show_myJobs = PermissionMgr.GLOBAL.getOrCreate("show.myJobs", Root_Perms.admin, IUser.PERM_APPLY_ON);


  IPermission CreateJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#CreateJob", edit_job, IUser.PERM_APPLY_ON);

  IPermission DeleteJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#DeleteJob", edit_job, IUser.PERM_APPLY_ON);

  /**
   * Read-only actions FindJobs, GetJob and GetStats sit under show_jobs.
   */
  IPermission FindJobs = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#FindJobs", show_jobs, IUser.PERM_APPLY_ON);

  IPermission FindMyJobs = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#FindMyJobs", show_myJobs, IUser.PERM_APPLY_ON);

  IPermission ForceExecuteJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#ForceExecuteJob", edit_job, IUser.PERM_APPLY_ON);

  IPermission FreezeExecutor = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#FreezeExecutor", edit_job, IUser.PERM_APPLY_ON);

  IPermission GetJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#GetJob", show_jobs, IUser.PERM_APPLY_ON);

  IPermission GetStats = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#GetStats", show_jobs, IUser.PERM_APPLY_ON);

  IPermission MoveJobInQueue = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#MoveJobInQueue", edit_job, IUser.PERM_APPLY_ON);

  IPermission ScheduleJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#ScheduleJob", edit_job, IUser.PERM_APPLY_ON);

}
